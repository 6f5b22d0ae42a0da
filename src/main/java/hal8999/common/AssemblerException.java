package hal8999.common;

/*****************************************************************************
 * Exception for a statement that cannot be assembled
 *****************************************************************************/

public class AssemblerException extends Exception
{
    /***************************************************************************
     * Constructor
     *  message: what is wrong, with the line it was found on
     ***************************************************************************/
    public AssemblerException(String message)
    {
        super(message);
    }
}
