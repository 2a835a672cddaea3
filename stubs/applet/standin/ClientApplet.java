/*
 * Stand-in for the client applet that the real server hands out: it shows and
 * prints what the launcher's stub hands it, and prints a line on start and stop.
 */
package standin;

import java.applet.Applet;
import java.awt.GridLayout;
import java.awt.Label;

public class ClientApplet extends Applet
{
    @Override
    public void init()
    {
        String[] lines = {"code base: " + getCodeBase(), "document base: " + getDocumentBase(),
                          "form: " + getParameter("form")};
        setLayout(new GridLayout(lines.length, 1));
        for (String line : lines)
        {
            add(new Label(line));
            System.out.println("client " + line);
        }
        resize(800, 120);
    }

    @Override
    public void start()
    {
        System.out.println("client started");
    }

    @Override
    public void stop()
    {
        System.out.println("client stopped");
    }
}
