/*
 * Drives the assembler end to end through Main.run, with captured output streams and a temporary
 * folder. Each assemble call writes source lines to a fresh .asm file, runs it and reads back the
 * sibling .bin file. The bytes are compared with expected hex, and the recorded exit status and
 * messages are checked.
 */
package hal8999.z80;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/*****************************************************************************
 * Tests of the assembler through its command-line start
 *****************************************************************************/

public class Z80AssemblerTest
{
    /**
     * The rule gives each test a new folder and deletes it afterwards, so output files from one
     * test are never seen by another.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private final ByteArrayOutputStream err = new ByteArrayOutputStream();
    /**
     * Holds the status of the last run, so a test that calls assemble can still check it.
     */
    private int status;

    /***************************************************************************
     * Run the start with args; return its exit status
     ***************************************************************************/
    private int run(String... args)
    {
        // Both buffers are cleared first, because the error test calls run many times and must see
        // only the latest messages.
        out.reset();
        err.reset();
        status = Main.run(args, new PrintStream(out, true), new PrintStream(err, true));
        return status;
    }

    /***************************************************************************
     * Assemble lines from a source file; return the bytes of SOURCE.bin, or
     * null when no output file was written
     ***************************************************************************/
    private byte[] assemble(String... lines) throws IOException
    {
        File source = File.createTempFile("prog", ".asm", folder.getRoot());
        Files.write(source.toPath(), Arrays.asList(lines));
        run(source.getPath());
        // This mirrors Main's default name, which replaces the ".asm" extension of the temporary
        // name with ".bin".
        File binary = new File(source.getPath().replace(".asm", ".bin"));
        // Null means Main wrote nothing, which is how the error test proves a failed source leaves
        // no binary.
        return binary.exists() ? Files.readAllBytes(binary.toPath()) : null;
    }

    private static byte[] hex(String text)
    {
        String[] parts = text.trim().split("\\s+");
        byte[] bytes = new byte[parts.length];
        for (int i = 0; i < parts.length; i++)
        {
            // The byte cast keeps the low 8 bits, so "FE" gives -2.
            bytes[i] = (byte)Integer.parseInt(parts[i], 16);
        }
        return bytes;
    }

    //=========================================================================
    // Jobs
    //=========================================================================
    @Test
    public void assemblesZilogMnemonicsIntoBinary() throws IOException
    {
        byte[] code = assemble(
            "; one statement a line, upper or lower case",
            "",
            "        LD BC,1234h",
            "        ld hl,(1234h)   ; comment",
            "        Add A,( HL )",
            "        RLC B",
            "        IN A,(0FEh)",
            "        OUT (C),0",
            "        RST 38h",
            "        IM 2",
            "        EX AF,AF'",
            "        JP NZ,1234h",
            "        ret c",
            "        LDIR",
            "        nop");
        assertEquals(0, status);
        assertArrayEquals(hex("01 34 12  2A 34 12  86  CB 00  DB FE  ED 71  FF  ED 5E  08  C2 34 12  D8  ED B0  00"), code);
        // The expected bytes add up to 3+3+1+2+2+2+1+2+1+3+1+2+1 = 24.
        assertTrue(out.toString().contains("24 bytes"));
    }

    @Test
    public void assemblesIndexRegisterForms() throws IOException
    {
        byte[] code = assemble(
            "LD B,(IX+5)", "LD (IX-2),7", "RLC (IX+5)", "LD B,RLC (IX+5)", "RES 3,(IY+1),A",
            "LD A,RES 3,(IY+1)", "BIT 7,(IX)", "SLL (IY-1)", "JP (IX)", "LD IXH,5", "ld a,ixl",
            "LD A,XH", "ld iyu,a", "INC (IY)", "ld c,sra ( iy )");
        // Displacements are stored as bytes: "LD (IX-2),7" puts FE before the immediate 07, while
        // "RLC (IX+5)" puts 05 third in DD CB 05 06.
        assertArrayEquals(hex("DD 46 05  DD 36 FE 07  DD CB 05 06  DD CB 05 00  FD CB 01 9F  FD CB 01 9F"
            + "  DD CB 00 7E  FD CB FF 36  DD E9  DD 26 05  DD 7D  DD 7C  FD 67  FD 34 00  FD CB 00 29"), code);
    }

    @Test
    public void resolvesLabelsAndExpressions() throws IOException
    {
        // fwd is unknown in pass 1 and counts as 0 without error, and the code before it totals 36
        // = 0x24 bytes. JR at address 7 therefore gives offset 36-9 = 1B, and DJNZ at 36 gives
        // 0-38 = DA. In "0&&1/0||2" and "0?1/0:0x7F", the division by zero is never evaluated
        // strictly.
        byte[] code = assemble(
            "start:  NOP",
            "one:    JP fwd",
            "        LD A,(fwd)",
            "        JR fwd",
            "        LD (IX+fwd-30),A",
            "        RST one*8",
            "        BIT one+6,(HL)",
            "        IM fwd-35",
            "        LD A,1+2*3-(8>>1)<<1",
            "        LD A,7/2*4+7%4+~0+!0+!5",
            "        LD A,(1<2)+(2<=1)+(3>2)*2+(4>=5)+(5==5)*4+(5!=5)",
            "        LD A,6^3|8&12",
            "        LD A,0&&1/0||2",
            "        LD A,0?1/0:0x7F",
            "        LD A,1?2:0?4:5",
            "        LD A,-128",
            "        LD HL,0FFh-10h+-1",
            "fwd:    DJNZ start");
        assertArrayEquals(hex("00  C3 24 00  3A 24 00  18 1B  DD 77 06  CF  CB 7E  ED 56  3E 06  3E 0F  3E 07"
            + "  3E 0D  3E 01  3E 7F  3E 02  3E 80  21 EE 00  10 DA"), code);
    }

    @Test
    public void reportsEachMistakeWithItsLineNumber() throws IOException
    {
        String[] mistakes = new String[] {
            "FOO A", "RST 3", "NOP A", "JP nowhere", "x: NOP", "LD A,", "LD A,(IX+)", "LD A,1/x",
            "LD B,300", "LD (IX+200),A", "JR x+200",
        };
        for (String mistake : mistakes)
        {
            assertNull(mistake, assemble("x: NOP", mistake));
            assertEquals(mistake, 1, status);
            assertTrue(mistake + ": " + err, err.toString().contains(".asm: line 2: "));
        }
    }

    @Test
    public void printsVersionLines()
    {
        // With no arguments the status is 2. Splitting at \R matches any line separator the print
        // stream uses.
        assertEquals(2, run());
        assertEquals(
            Arrays.asList("Assembler Base : Rev.1a", " + Z80 - ZilogMnemonic : Rev.1c",
                "usage: java -jar z80-assembler.jar SOURCE [OUTPUT]"),
            Arrays.asList(out.toString().split("\\R")));
    }

    //=========================================================================
    // The start
    //=========================================================================
    @Test
    public void writesTheNamedOutputAndReportsAMissingSource() throws IOException
    {
        File source = folder.newFile("a.z80");
        File binary = new File(folder.getRoot(), "b.out");
        Files.write(source.toPath(), Arrays.asList("HALT"));
        // A second argument names the output file directly, and HALT assembles to 76.
        assertEquals(0, run(source.getPath(), binary.getPath()));
        assertArrayEquals(hex("76"), Files.readAllBytes(binary.toPath()));

        // A missing source gives status 1, an error naming its path, and no derived .bin file.
        assertEquals(1, run(new File(folder.getRoot(), "none.asm").getPath()));
        assertTrue(err.toString().contains("none.asm"));
        assertFalse(new File(folder.getRoot(), "none.bin").exists());
    }
}
