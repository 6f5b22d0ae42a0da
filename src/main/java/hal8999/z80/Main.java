/*
 * Assembles the source file named on the command line into memory with a Z80Assembler and writes
 * the bytes to the output file only if assembly succeeds. run takes the two print streams as
 * parameters so tests can capture output, while main passes the process streams and exits with
 * run's status.
 */
package hal8999.z80;

import hal8999.common.AssemblerException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/*****************************************************************************
 * Command line start: java -jar z80-assembler.jar SOURCE [OUTPUT]
 *****************************************************************************/

public final class Main
{
    /***************************************************************************
     * Entry point
     ***************************************************************************/
    public static void main(String[] args)
    {
        System.exit(run(args, System.out, System.err));
    }

    /***************************************************************************
     * Assemble SOURCE into OUTPUT (default: SOURCE with the extension .bin)
     * Return the exit status: 0 done, 1 error, 2 usage
     ***************************************************************************/
    static int run(String[] args, PrintStream out, PrintStream err)
    {
        Z80Assembler assembler = new Z80Assembler();
        for (String line : assembler.getVersionInfo())
        {
            out.println(line);
        }
        // The version lines are printed before this check, so a bare run prints them and then the
        // usage line.
        if (args.length == 0)
        {
            out.println("usage: java -jar z80-assembler.jar SOURCE [OUTPUT]");
            return 2;
        }

        Path source = Paths.get(args[0]);
        String name = source.getFileName().toString();
        // Requiring dot > 0 keeps a leading-dot name whole: "prog.asm" becomes "prog.bin" beside
        // it, while ".asm" becomes ".asm.bin".
        int dot = name.lastIndexOf('.');
        Path binary = (args.length > 1) ? Paths.get(args[1])
            : source.resolveSibling(((dot > 0) ? name.substring(0, dot) : name) + ".bin");

        // The bytes are written only after assemble returns, so an error in the source leaves no
        // output file at all.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (Reader reader = Files.newBufferedReader(source))
        {
            assembler.assemble(reader, bytes);
            Files.write(binary, bytes.toByteArray());
        }
        catch (AssemblerException e)
        {
            err.println(args[0] + ": " + e.getMessage());
            return 1;
        }
        catch (IOException e)
        {
            // A missing source lands here because opening the reader throws an IOException.
            err.println(args[0] + ": " + e);
            return 1;
        }
        out.println(bytes.size() + " bytes written to " + binary);
        return 0;
    }
}
