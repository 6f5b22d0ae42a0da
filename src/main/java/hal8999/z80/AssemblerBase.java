package hal8999.z80;

import hal8999.common.AssemblerException;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/*****************************************************************************
 * Base class for assemblers: reads the statements, evaluates expressions and
 * encodes the table rows that a mnemonic front end selects
 *****************************************************************************/

public abstract class AssemblerBase
{
    //=========================================================================
    // Constants for expressions
    //=========================================================================
    // A name or a number runs until one of these characters.
    private static final String nameDelimiters = "()~!*/%+-&^|<>=?: \t,";

    // Two-character operators come first, so "<<" is not read as two "<".
    private static final String[] operatorTokens = new String[] {
        "<<", ">>", "<=", ">=", "==", "!=", "&&", "||",
        "(", ")", "~", "!", "*", "/", "%", "+", "-", "&", "^", "|", "<", ">", "?", ":",
    };

    // Binary operators by precedence, lowest first, as in C.
    private static final String[][] binaryOperators = new String[][] {
        {"||"}, {"&&"}, {"|"}, {"^"}, {"&"}, {"==", "!="}, {"<", "<=", ">", ">="},
        {"<<", ">>"}, {"+", "-"}, {"*", "/", "%"},
    };

    //=========================================================================
    // Assembly state
    //=========================================================================
    private final Map<String, Integer> labels = new HashMap<String, Integer>();
    private boolean finalPass;
    private OutputStream output;
    private int address;
    private int lineNumber;
    private String[] operands = new String[0];
    private String[] operandExpressions = new String[0];
    private int operandNo;

    //=========================================================================
    // Expression being read
    //=========================================================================
    private String expressionText;
    private List<String> tokens;
    private int tokenNo;
    // Unknown names and division by zero are errors only while this is set.
    private boolean strict;
    //=========================================================================

    /***************************************************************************
     * Get version information string
     ***************************************************************************/
    public String[] getVersionInfo()
    {
        return new String[] { "Assembler Base : Rev.1a" };
    }

    /***************************************************************************
     * Attempt to encode an instruction
     *  mnemmonicIndex: mnemonic index
     * Return true if encoded
     ***************************************************************************/
    protected abstract boolean tryEncode(int mnemmonicIndex) throws AssemblerException, IOException;

    /***************************************************************************
     * Return the mnemonic index, return -1 if not found
     ***************************************************************************/
    protected abstract int mnemonicIndex(String mnemonic);

    /***************************************************************************
     * Encode an operand string to an operand code
     ***************************************************************************/
    protected abstract int operandIndex(String opString);

    /***************************************************************************
     * Returns true if displacement code
     ***************************************************************************/
    protected abstract boolean isIndexDisplacementCode(int code, int baseOpcode);

    /***************************************************************************
     * Assemble a source text in two passes
     *  source: statements, one per line
     *  output: receives the machine code
     ***************************************************************************/
    public final void assemble(Reader source, OutputStream output) throws AssemblerException, IOException
    {
        List<String> lines = new ArrayList<String>();
        BufferedReader reader = new BufferedReader(source);
        for (String line = reader.readLine(); line != null; line = reader.readLine())
        {
            lines.add(line);
        }

        // The first pass finds the address of every label; the second writes the bytes.
        labels.clear();
        this.output = output;
        for (int pass = 1; pass <= 2; pass++)
        {
            finalPass = (pass == 2);
            address = 0;
            for (lineNumber = 1; lineNumber <= lines.size(); lineNumber++)
            {
                assembleStatement(lines.get(lineNumber - 1));
            }
        }
    }

    /***************************************************************************
     * Assemble one line: [label:] [mnemonic [operand {, operand}]] [; comment]
     ***************************************************************************/
    private void assembleStatement(String line) throws AssemblerException, IOException
    {
        int commentStart = line.indexOf(';');
        String text = ((commentStart == -1) ? line : line.substring(0, commentStart)).trim();

        int colon = text.indexOf(':');
        String label = (colon > 0) ? text.substring(0, colon) : "";
        if (isName(label))
        {
            if (!finalPass)
            {
                if (labels.containsKey(label))
                {
                    throw error("label " + label + " is defined twice");
                }
                labels.put(label, address);
            }
            text = text.substring(colon + 1).trim();
        }
        if (text.isEmpty())
        {
            return;
        }

        int mnemonicEnd = 0;
        while ((mnemonicEnd < text.length()) && (" \t".indexOf(text.charAt(mnemonicEnd)) == -1))
        {
            mnemonicEnd = mnemonicEnd + 1;
        }
        String mnemonic = text.substring(0, mnemonicEnd).toUpperCase();
        operands = splitOperands(text.substring(mnemonicEnd).trim());
        operandExpressions = new String[operands.length];

        int index = mnemonicIndex(mnemonic);
        if (!tryEncode(index))
        {
            throw error((index == -1) ? "unknown mnemonic " + mnemonic : "no form of " + mnemonic + " takes these operands");
        }
    }

    /***************************************************************************
     * Split operands at the commas outside brackets
     ***************************************************************************/
    private static String[] splitOperands(String text)
    {
        List<String> list = new ArrayList<String>();
        if (text.isEmpty())
        {
            return new String[0];
        }

        int depth = 0;
        int start = 0;
        for (int i = 0; i < text.length(); i++)
        {
            char c = text.charAt(i);
            if (c == '(')
            {
                depth = depth + 1;
            }
            else if (c == ')')
            {
                depth = depth - 1;
            }
            else if ((c == ',') && (depth == 0))
            {
                list.add(text.substring(start, i).trim());
                start = i + 1;
            }
        }
        list.add(text.substring(start).trim());
        return list.toArray(new String[0]);
    }

    /***************************************************************************
     * Returns true if text is a name: no delimiter, not starting with a digit
     ***************************************************************************/
    private static boolean isName(String text)
    {
        if (text.isEmpty() || Character.isDigit(text.charAt(0)))
        {
            return false;
        }
        for (int i = 0; i < text.length(); i++)
        {
            if (nameDelimiters.indexOf(text.charAt(i)) != -1)
            {
                return false;
            }
        }
        return true;
    }

    /***************************************************************************
     * Encode the statement with the first table row its operands fit
     * Return true if encoded
     ***************************************************************************/
    protected final boolean tryTable(int[][] table) throws AssemblerException, IOException
    {
        // A row is {opcode, flags, operand codes...}. encodeOperand stores the expression of
        // operand operandNo while operandIndex classifies it; a plain expression is the whole text.
        int[] codes = new int[operands.length];
        for (operandNo = 0; operandNo < operands.length; operandNo++)
        {
            operandExpressions[operandNo] = null;
            codes[operandNo] = operandIndex(operands[operandNo]);
            if (codes[operandNo] == 0x10000)
            {
                operandExpressions[operandNo] = operands[operandNo];
            }
            else if (codes[operandNo] == -1)
            {
                throw error("bad expression in operand " + operands[operandNo]);
            }
        }

        for (int[] row : table)
        {
            boolean match = (row.length - 2 == codes.length);
            for (int i = 0; match && (i < codes.length); i++)
            {
                match = accepts(row[i + 2], codes[i], i);
            }
            if (match)
            {
                encodeRow(row);
                return true;
            }
        }
        return false;
    }

    /***************************************************************************
     * Encode a code that takes no operand
     * Return true if encoded
     ***************************************************************************/
    protected final boolean encodeDirect(int code) throws AssemblerException, IOException
    {
        if (operands.length != 0)
        {
            return false;
        }
        encodeRow(new int[] { code, 0 });
        return true;
    }

    /***************************************************************************
     * Returns true if the row code rowCode takes the operand code of operand
     ***************************************************************************/
    private boolean accepts(int rowCode, int code, int operand) throws AssemblerException
    {
        // The first pass takes any constant: all rows that differ only in a constant have one
        // length, and the second pass picks the right one.
        int kind = rowCode & 0xFFFF0000;
        switch (kind)
        {
        case 0x30000:  //n
        case 0x40000:  //nn
        case 0x50000:  //e
            return (code == 0x10000);
        case 0x60000:  //constant
            return (code == 0x10000) && (!finalPass || (operandValue(operand) == rowCode - kind));
        case 0x1E0000:  //RES b
        case 0x1F0000:  //SET b
            return (code == kind) && (!finalPass || (operandValue(operand) == rowCode - kind));
        case 0x100000:  //(n)
            return (code == 0x20000);
        case 0x110000:  //(IX+d)
        case 0x120000:  //(IY+d)
            return (code == rowCode) || isIndexDisplacementCode(code, rowCode);
        default:
            return (code == rowCode);
        }
    }

    /***************************************************************************
     * Encode a table row: the opcode low byte first, then the operand values
     ***************************************************************************/
    private void encodeRow(int[] row) throws AssemblerException, IOException
    {
        int length = Math.max(Math.max(1, 4 - Integer.numberOfLeadingZeros(row[0]) / 8), row[1] & 7);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        writeBytes(bytes, row[0], length);

        int displacement = 0;
        for (int i = 2; i < row.length; i++)
        {
            int kind = row[i] & 0xFFFF0000;
            if ((kind == 0x20000) || (kind == 0x40000))
            {
                writeBytes(bytes, checkedValue(i - 2, -32768, 65535), 2);
            }
            else if ((kind == 0x30000) || (kind == 0x100000))
            {
                writeBytes(bytes, checkedValue(i - 2, -128, 255), 1);
            }
            else if (kind == 0x50000)
            {
                // The relative operand is the last byte, so the next address is one past it.
                int offset = operandValue(i - 2) - (address + bytes.size() + 1);
                if (finalPass && ((offset < -128) || (offset > 127)))
                {
                    throw error("relative jump out of range: " + offset);
                }
                writeBytes(bytes, offset, 1);
            }
            else if ((kind == 0x110000) || (kind == 0x120000) || ((kind >= 0x200000) && (kind <= 0x2F0000)))
            {
                // A 4-byte opcode (DD CB / FD CB) takes the displacement as its third byte.
                displacement = checkedValue(i - 2, -128, 127);
                if (length != 4)
                {
                    writeBytes(bytes, displacement, 1);
                }
            }
        }

        byte[] code = bytes.toByteArray();
        if (length == 4)
        {
            code[2] = (byte)displacement;
        }
        if (finalPass)
        {
            output.write(code);
        }
        address = address + code.length;
    }

    /***************************************************************************
     * Write the low count bytes of value, low byte first
     ***************************************************************************/
    private static void writeBytes(ByteArrayOutputStream bytes, int value, int count)
    {
        for (int i = 0; i < count; i++)
        {
            bytes.write(value >> (8 * i));
        }
    }

    /***************************************************************************
     * Return the value of an operand, checked against min..max in the final pass
     ***************************************************************************/
    private int checkedValue(int operand, int min, int max) throws AssemblerException
    {
        int value = operandValue(operand);
        if (finalPass && ((value < min) || (value > max)))
        {
            throw error("value " + value + " out of range in operand " + operands[operand]);
        }
        return value;
    }

    /***************************************************************************
     * Return the value of an operand; one with no expression is 0
     ***************************************************************************/
    private int operandValue(int operand) throws AssemblerException
    {
        return (operandExpressions[operand] == null) ? 0 : evaluate(operandExpressions[operand], finalPass);
    }

    /***************************************************************************
     * Store expression as the value of the operand being classified
     * Return base, or -1 if expression is not a valid expression
     ***************************************************************************/
    protected final int encodeOperand(String expression, int base)
    {
        try
        {
            evaluate(expression, false);
        }
        catch (AssemblerException e)
        {
            return -1;
        }
        operandExpressions[operandNo] = expression;
        return base;
    }

    /***************************************************************************
     * Returns true if text is one bracketed expression, as "(1234)"
     ***************************************************************************/
    protected final boolean isExpression(String text)
    {
        if (!text.startsWith("("))
        {
            return false;
        }
        int depth = 0;
        for (int i = 0; i < text.length(); i++)
        {
            if (text.charAt(i) == '(')
            {
                depth = depth + 1;
            }
            else if ((text.charAt(i) == ')') && (--depth == 0))
            {
                return (i == text.length() - 1);
            }
        }
        return false;
    }

    /***************************************************************************
     * Evaluate an expression
     *  strict: unknown names and division by zero are errors, else they give 0
     ***************************************************************************/
    private int evaluate(String text, boolean strict) throws AssemblerException
    {
        expressionText = text;
        tokens = new ArrayList<String>();
        for (int i = 0; i < text.length(); )
        {
            int end = i;
            while ((end < text.length()) && (nameDelimiters.indexOf(text.charAt(end)) == -1))
            {
                end = end + 1;
            }
            if (end == i)
            {
                for (String operator : operatorTokens)
                {
                    if (text.startsWith(operator, i))
                    {
                        end = i + operator.length();
                        break;
                    }
                }
                if ((end == i) && (" \t".indexOf(text.charAt(i)) == -1))
                {
                    throw badExpression();
                }
            }
            if (end == i)
            {
                i = i + 1;
            }
            else
            {
                tokens.add(text.substring(i, end));
                i = end;
            }
        }

        tokenNo = 0;
        this.strict = strict;
        int value = parseConditional();
        if (tokenNo != tokens.size())
        {
            throw badExpression();
        }
        return value;
    }

    /***************************************************************************
     * condition ? value : value
     ***************************************************************************/
    private int parseConditional() throws AssemblerException
    {
        int condition = parseBinary(0);
        if ((tokenNo == tokens.size()) || !tokens.get(tokenNo).equals("?"))
        {
            return condition;
        }
        tokenNo = tokenNo + 1;

        // As in C, only the chosen side is evaluated; the other is only read.
        boolean wasStrict = strict;
        strict = wasStrict && (condition != 0);
        int whenTrue = parseConditional();
        if (!nextToken().equals(":"))
        {
            throw badExpression();
        }
        strict = wasStrict && (condition == 0);
        int whenFalse = parseConditional();
        strict = wasStrict;
        return (condition != 0) ? whenTrue : whenFalse;
    }

    /***************************************************************************
     * Binary operators of binaryOperators[level] and above, left to right
     ***************************************************************************/
    private int parseBinary(int level) throws AssemblerException
    {
        if (level == binaryOperators.length)
        {
            return parseUnary();
        }

        int value = parseBinary(level + 1);
        while ((tokenNo < tokens.size()) && Arrays.asList(binaryOperators[level]).contains(tokens.get(tokenNo)))
        {
            String operator = nextToken();
            boolean wasStrict = strict;
            if (operator.equals("&&"))
            {
                strict = wasStrict && (value != 0);
            }
            else if (operator.equals("||"))
            {
                strict = wasStrict && (value == 0);
            }
            int right = parseBinary(level + 1);
            strict = wasStrict;
            value = applyBinary(operator, value, right);
        }
        return value;
    }

    /***************************************************************************
     * Apply a binary operator
     ***************************************************************************/
    private int applyBinary(String operator, int left, int right) throws AssemblerException
    {
        switch (operator)
        {
        case "||":
            return ((left != 0) || (right != 0)) ? 1 : 0;
        case "&&":
            return ((left != 0) && (right != 0)) ? 1 : 0;
        case "|":
            return left | right;
        case "^":
            return left ^ right;
        case "&":
            return left & right;
        case "==":
            return (left == right) ? 1 : 0;
        case "!=":
            return (left != right) ? 1 : 0;
        case "<":
            return (left < right) ? 1 : 0;
        case "<=":
            return (left <= right) ? 1 : 0;
        case ">":
            return (left > right) ? 1 : 0;
        case ">=":
            return (left >= right) ? 1 : 0;
        case "<<":
            return left << right;
        case ">>":
            return left >> right;
        case "+":
            return left + right;
        case "-":
            return left - right;
        case "*":
            return left * right;
        default:
            if (right == 0)
            {
                if (strict)
                {
                    throw error("division by zero in " + expressionText);
                }
                return 0;
            }
            return operator.equals("/") ? left / right : left % right;
        }
    }

    /***************************************************************************
     * Unary operators, brackets, numbers and names
     ***************************************************************************/
    private int parseUnary() throws AssemblerException
    {
        String token = nextToken();
        switch (token)
        {
        case "+":
            return parseUnary();
        case "-":
            return -parseUnary();
        case "~":
            return ~parseUnary();
        case "!":
            return (parseUnary() == 0) ? 1 : 0;
        case "(":
            int value = parseConditional();
            if (!nextToken().equals(")"))
            {
                throw badExpression();
            }
            return value;
        default:
            break;
        }

        if (nameDelimiters.indexOf(token.charAt(0)) != -1)
        {
            throw badExpression();
        }
        if (Character.isDigit(token.charAt(0)))
        {
            // Numbers: decimal 123, hexadecimal 0x7F or 7Fh.
            try
            {
                if (token.toUpperCase().startsWith("0X"))
                {
                    return (int)Long.parseLong(token.substring(2), 16);
                }
                if (token.toUpperCase().endsWith("H"))
                {
                    return (int)Long.parseLong(token.substring(0, token.length() - 1), 16);
                }
                return (int)Long.parseLong(token);
            }
            catch (NumberFormatException e)
            {
                throw badExpression();
            }
        }
        if (labels.containsKey(token))
        {
            return labels.get(token);
        }
        if (strict)
        {
            throw error("unknown label " + token);
        }
        return 0;
    }

    /***************************************************************************
     * Return the next token of the expression
     ***************************************************************************/
    private String nextToken() throws AssemblerException
    {
        if (tokenNo == tokens.size())
        {
            throw badExpression();
        }
        tokenNo = tokenNo + 1;
        return tokens.get(tokenNo - 1);
    }

    /***************************************************************************
     * Exceptions naming the line
     ***************************************************************************/
    private AssemblerException badExpression()
    {
        return error("bad expression: " + expressionText);
    }

    private AssemblerException error(String message)
    {
        return new AssemblerException("line " + lineNumber + ": " + message);
    }
}
