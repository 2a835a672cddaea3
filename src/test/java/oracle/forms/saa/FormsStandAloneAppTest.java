package oracle.forms.saa;

import static org.junit.jupiter.api.Assertions.*;

import com.sun.net.httpserver.HttpServer;
import java.awt.Frame;
import java.awt.event.WindowEvent;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import oracle.forms.engine.Version;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.StandInServer;

class FormsStandAloneAppTest
{
    /**
     * The applet class exists only in the downloaded archive; tests append archive and form lines.
     */
    static final String CLIENT = "code=standin.ClientApplet\ncodebase=/forms/java\n";

    @TempDir
    Path tmp;
    HttpServer server;
    File served;

    @BeforeEach
    void setTmpDir()
    {
        // Each test gets a fresh download folder, so archives from one test never satisfy the
        // next.
        System.setProperty("java.io.tmpdir", tmp.resolve("tmpdir").toString());
    }

    @AfterEach
    void stopServer()
    {
        if (server != null)
        {
            // A delay of 0 stops at once, without waiting for open exchanges.
            server.stop(0);
        }
    }

    /** Starts the stand-in server with these parameters and a copy of the client archive; gives the servlet URL. */
    String serve(String params) throws IOException
    {
        Files.createDirectories(tmp.resolve("archives"));
        served = tmp.resolve("archives/frmsal-client.jar").toFile();
        // The copy gets a fresh modification time, and the server reports that time as
        // Last-Modified.
        Files.copy(Path.of("target/archives/frmsal-client.jar"), served.toPath());
        // Port 0 lets the system pick a free port, read back through getAddress().
        server = StandInServer.start(0, Files.writeString(tmp.resolve("params.txt"), params).toFile(), served.getParentFile());
        return "http://localhost:" + server.getAddress().getPort() + "/forms/frmservlet";
    }

    static String run(String... args)
    {
        return output(() -> FormsStandAloneApp.main(args));
    }

    static String output(Runnable job)
    {
        PrintStream out = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        // System.out is global, so the server's request lines and the applet's prints from other
        // threads land here too, and autoflush puts each line in the buffer at once.
        System.setOut(new PrintStream(buffer, true));
        try
        {
            job.run();
        }
        finally
        {
            // Restored even when the job throws, so later tests still print normally.
            System.setOut(out);
        }
        return buffer.toString();
    }

    /** Closes the client's window as its user would; gives that window. */
    static Frame closeClient()
    {
        // getFrames also lists disposed frames from earlier runs, so the only ones skipped are
        // those that are no longer displayable.
        for (Frame frame : Frame.getFrames())
        {
            if (frame.isDisplayable())
            {
                // dispatchEvent calls the window listeners on this thread, so the applet is
                // stopped and the frame disposed before this returns.
                frame.dispatchEvent(new WindowEvent(frame, WindowEvent.WINDOW_CLOSING));
                return frame;
            }
        }
        // fail always throws; its generic return type lets it stand as the Frame result.
        return fail("no client window");
    }

    @Test
    void usage()
    {
        // No arguments, a lone -url, a non-HTTP URL and no URL: each must print usage, and none
        // may print an FRM-9249x message.
        for (String[] args : new String[][]{{}, {"-url"}, {"-url", "ftp://localhost/x"}, {"-t", "5000"}})
        {
            String out = run(args);
            assertTrue(out.contains("-url") && out.contains("12.2.1.1") && out.contains("frmsal"), out);
            assertFalse(out.contains("FRM-9249"), out);
        }
    }

    @Test
    void timeout() throws IOException
    {
        // Port 1 refuses at once, so the bad timeout's FRM-92494 line, naming 60000, comes before
        // the refusal and the closing FRM-92490.
        String out = run("-url", "http://localhost:1/x", "-t", "abc");
        assertTrue(out.matches("(?s)FRM-92494: [^\\n]*60000.*Connection refused.*FRM-92490: .*"), out);

        // A server that takes the connection and never answers
        try (ServerSocket silent = new ServerSocket(0))
        {
            String url = "http://localhost:" + silent.getLocalPort() + "/x";
            // The handshake completes through the backlog, so only the 500 ms read timeout ends
            // the run; assertTimeout waits for the run, then fails if it took over 10 s.
            out = assertTimeout(Duration.ofSeconds(10), () -> run("-t", "500", "-url", url));
        }
        assertTrue(out.matches("(?s).*timed out.*FRM-92490: .*"), out);
    }

    @Test
    void clientParametersFromServer() throws IOException
    {
        // The query already in the URL must survive, with the two launcher parameters appended
        // after &.
        String url = serve(CLIENT + "archive=frmsal-client.jar\nform=orders\n") + "?config=test";
        String out = run("-url", url);
        closeClient();
        assertTrue(out.contains("GET /forms/frmservlet?config=test&standaloneapp=true&standaloneappver=12.2.1.1 200"), out);
        assertTrue(out.contains("client document base: " + url + "&standaloneapp=true&standaloneappver=12.2.1.1"), out);
        assertTrue(out.contains("client form: orders"), out);

        // Nothing here counts as a parameter, so the whole body must be echoed after FRM-92492.
        Files.writeString(tmp.resolve("params.txt"), "<html>No form here</html>\n#form=commented\n");
        out = run("-url", url);
        assertTrue(out.matches("(?s).*FRM-92492: .*\n<html>No form here</html>\n#form=commented\n.*FRM-92490: .*"), out);
    }

    @Test
    void archives() throws IOException
    {
        String url = serve(CLIENT + "archive=frmsal-client.jar\n");
        File dir = tmp.resolve("tmpdir/frmsal/12.2.1.1").toFile();
        File local = new File(dir, "frmsal-client.jar");
        // A stale copy of another size, though not older, is downloaded again.
        dir.mkdirs();
        Files.writeString(local.toPath(), "x");
        // An hour ahead, so only the size, 1 byte against the archive's, can mark the copy stale.
        local.setLastModified(System.currentTimeMillis() + 3600000);

        String out = run("-url", url);
        closeClient();
        assertTrue(out.contains(dir.getPath()) && out.contains("client started"), out);
        assertArrayEquals(Files.readAllBytes(served.toPath()), Files.readAllBytes(local.toPath()));
        long downloaded = local.lastModified();

        // Nothing changed, so the copy's modification time must stay as the first download left
        // it.
        run("-url", url);
        closeClient();
        assertEquals(downloaded, local.lastModified(), "unchanged archive downloaded again");

        // Same size but a newer Last-Modified must trigger a new download.
        served.setLastModified(downloaded + 60000);
        run("-url", url);
        closeClient();
        assertNotEquals(downloaded, local.lastModified(), "newer archive not downloaded");
    }

    @Test
    void archivesRefused() throws IOException
    {
        String url = serve("");
        // An archive path leading up out of the folder, an archive the server lacks, no archive
        // line, and no codebase line: each must give FRM-92491 and leave the client unstarted.
        for (String params : new String[]{CLIENT + "archive=../frmsal-client.jar", CLIENT + "archive=missing.jar",
                                          CLIENT, "code=standin.ClientApplet\narchive=frmsal-client.jar"})
        {
            Files.writeString(tmp.resolve("params.txt"), params);
            String out = run("-url", url);
            assertTrue(out.contains("FRM-92491: ") && !out.contains("client started"), out);
        }
        // The ../ case must not have written one level above the version folder.
        assertFalse(tmp.resolve("tmpdir/frmsal/frmsal-client.jar").toFile().exists());
    }

    @Test
    void clientAppletOutsideBrowser() throws IOException
    {
        String url = serve(CLIENT + "archive=frmsal-client.jar\n");
        String out = run("-url", url);
        Frame[] window = new Frame[1];
        // A one-element array lets the lambda hand the window out; closing must print exactly the
        // stop line.
        assertEquals("client stopped\n", output(() -> window[0] = closeClient()));
        // The codebase parameter /forms/java gets a trailing slash and the server's root before
        // it.
        assertTrue(out.contains("client code base: http://localhost:" + server.getAddress().getPort() + "/forms/java/"), out);
        assertTrue(out.endsWith("client started\n"), out);
        // The system loader holds the applet class, while the test's own loader cannot find it, so
        // it came from the downloaded archive.
        assertSame(ClassLoader.getSystemClassLoader(), window[0].getComponent(0).getClass().getClassLoader());
        assertThrows(ClassNotFoundException.class, () -> Class.forName("standin.ClientApplet", false, getClass().getClassLoader()));
        assertFalse(window[0].isDisplayable());
    }

    @Test
    void version()
    {
        // The same version string appears in usage output and request parameters above.
        assertEquals("12.2.1.1", Version.getString());
        assertEquals(1221001, Version.getInteger());
    }
}
