/*
 * Turns command line arguments into a servlet URL and a timeout, fetches the applet parameters
 * that servlet returns, caches the listed jar files in a local directory, and then starts the
 * Forms applet outside a browser. run() calls the steps in a fixed order: processCmdLineParameters
 * sets mServerURL and mTarget, getAppletParamsFromServer fills mAppletParams from mServerURL, and
 * getArchivesFromServer reads CODEBASE and ARCHIVE from mAppletParams and builds jar URLs from
 * mTarget. Each step returns false after printing a message, and that stops the chain. Downloaded
 * jars are put on the system class loader through reflection before FormsAppletStub and
 * FormsAppletIntegration are created.
 */
package oracle.forms.saa;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLConnection;
import java.nio.charset.MalformedInputException;
import java.util.Locale;
import java.util.TreeMap;

import oracle.forms.engine.Version;
import oracle.forms.registry.MessageGenerator;

/**
 * FormsStandAloneApp
 * <p>
 * The FormsStandAloneApp downloads or refreshes the Forms client java jars dynamically
 * and starts the Forms applet outside of a browser.
 * <p>
 * It provides the following:
 * <p>
 * processCmdLineParameters - processing of the standalone command line parameters.
 * <p>
 * getAppletParamsFromServer - obtains the applet params from a running servlet.
 * <p>
 * getArchivesFromServer - downloads or refreshes the JAR files listed in the archive param
 *                         from the downloaded applet params.
 *
 * <p><b>Usage:</b>
 * <ul>
 * Run FormsStandAloneApp java class with the following command line parameter:
 * <li><code>-url</code> - required servlet mapping URL eg http://forms.example/servlet/frmservlet
 * <li><code>-t</code> - connect to server timeout, default = 60000
 * </ul>
 *
 * @see FormsAppletStub
 * @see FormsAppletIntegration
 */
public class FormsStandAloneApp implements Runnable
{
    // Command line parameter
    private static final String STANDALONEAPP = "standaloneapp";
    /**
     * Matched with equalsIgnoreCase, so "-URL" is also accepted.
     */
    private static final String SERVER_URL = "-url";
    /**
     * The value is passed to both setConnectTimeout and setReadTimeout, so it is in milliseconds;
     * the default of 60000 is one minute.
     */
    private static final String TIMEOUT = "-t";
    // Applet parameter
    private static final String JAVA_CODEBASE = "CODEBASE";
    /**
     * Looked up in a case-insensitive map, so the server may send "archive" or "Archive"; the
     * value is a comma-separated list of jar names.
     */
    private static final String JAVA_ARCHIVE = "ARCHIVE";
    // System parameter
    private static final String FORMSSAL  = "frmsal";
    /**
     * Filled in from the server URL's path and query when the server returns no non-empty value.
     */
    private static final String DOCBASE = "DOCUMENTBASE";

    /**
     * Sent to the servlet as a query parameter carrying the client version string.
     */
    private static final String STANDALONEAPPVER = "standaloneappver";

    // Server URL
    private URL             mServerURL      = null;

    // Server base path
    private String          mTarget         = "";

    // Timeout to connect to server
    private int             mTimeout        = 60000;

    // Applet params
    private TreeMap<String, String> mAppletParams = null;

    // Command line params
    private String[]        mArgs;

    /**
     * Resolves the FRM message keys used for usage text and errors in the default locale.
     */
    protected final MessageGenerator mEMG = new MessageGenerator("oracle.forms.engine.ErrorMessageBundle", Locale.getDefault());

    /**
     * The arguments are only stored here; they are parsed when run() calls
     * processCmdLineParameters.
     */
    public FormsStandAloneApp(String[] inArgs)
    {
        mArgs = inArgs;
    }/* FormsStandAloneApp */

    /**
     * Printed when the command line yields no usable -url or a key has no value.
     */
    private void printUsage()
    {
        System.out.println(mEMG.getText("FRM-92893") );
        // Version
        System.out.println(mEMG.getText("FRM-92892", new Object[]{Version.getString()}) );
        // Tip
        System.out.println(mEMG.getText("FRM-92890", new Object[]{FORMSSAL})  );
    }/* printUsage */

    private void setBaseTarget()
    {
        int port;
        if (mServerURL != null)
        {
            port = mServerURL.getPort();
            if (port == -1)
            {
                port = mServerURL.getDefaultPort();
            }
            mTarget = mServerURL.getProtocol() + "://" + mServerURL.getHost();
            if (port != -1)
            {
                mTarget = mTarget + ":" + port;
            }
        }
    }/* setBaseTarget */

    private String getArchiveURL(String inPath, String inArchive)
    {
        return mTarget + inPath + "/" + inArchive;
    }/* getArchiveURL */

    private String createSubDir(String inPath)
    {
        String fileSep = "";

        if (!inPath.endsWith(File.separator))
        {
            fileSep = File.separator;
        }
        String path = inPath.concat(fileSep + FORMSSAL + File.separator + Version.getString());
        File dir = new File(path);
        if(!dir.exists())
        {
            if (!dir.mkdirs())
            {
                path = inPath;
            }
        }
        return path;

    }/* createSubDir */

    /**
     * Canonical paths resolve ".." and links, so a name such as "../x.jar" falls outside. Adding
     * the separator stops "/tmp/frmsal2" from matching a base of "/tmp/frmsal".
     */
    private static boolean isInsideDir(File inDir, File inFile) throws IOException
    {
        String base = inDir.getCanonicalPath();
        if (!base.endsWith(File.separator))
        {
            base = base + File.separator;
        }
        return inFile.getCanonicalPath().startsWith(base);
    }/* isInsideDir */

    /**
     * Tries java.io.tmpdir first, then user.home. "." (the working directory) is used without a
     * versioned subdirectory only if neither property is set.
     */
    private String getArchiveDirLocation()
    {
        String archiveLocation = null;
        String dir = System.getProperty("java.io.tmpdir");
        if (dir != null && !dir.isEmpty())
        {
            archiveLocation = createSubDir(dir);
        }
        else
        {
            dir = System.getProperty("user.home");
            if (dir != null && !dir.isEmpty())
            {
                archiveLocation = createSubDir(dir);
            }
            else
            {
                archiveLocation = ".";
            }
        }
        return archiveLocation;
    }/* getArchiveDirLocation */

    /**
     * Arguments are read as key and value pairs. An odd count fails, unknown keys are skipped
     * together with their value, and a later -url replaces an earlier one. The result is true only
     * if a valid -url was seen and no pair failed; a bad -t does not fail.
     */
    private boolean processCmdLineParameters()
    {
        boolean postProcSuccess = false;
        boolean paramProcOk = true;

        String key;
        String value;
        int i = 0;
        int length = mArgs.length;
        while(paramProcOk && i < length)
        {
            key = mArgs[i];
            key = key.trim();

            // Every key must be followed by a value.
            i++;
            if(i >= length)
            {
                paramProcOk = false;
            }
            else
            {
                value = mArgs[i];
                value = value.trim();
                i++;
                // URL
                if (key.equalsIgnoreCase(SERVER_URL))
                {
                    // Must start with http
                    if (value.startsWith("http"))
                    {
                        // The URL is parsed once to learn whether it already has a query, so the
                        // right separator can be chosen before the extra parameters are added.
                        try
                        {
                            mServerURL = new URL(value);
                            String query = mServerURL.getQuery();
                            String append = "?";
                            if (query != null && !query.isEmpty())
                            {
                                append = "&";
                            }
                            // Add standaloneapp
                            append = append.concat(STANDALONEAPP + "=true");
                            // Add standaloneapp version
                            append = append.concat("&" + STANDALONEAPPVER + "=" + Version.getString());
                            // The string is parsed again with the added parameters, which replaces
                            // the URL from the first parse.
                            mServerURL = new URL(value + append);
                            // Must run after the final URL is set, because later jar URLs and the
                            // stub use mTarget.
                            setBaseTarget();
                            postProcSuccess = true;
                        }
                        catch (MalformedURLException mue)
                        {
                            System.out.println(mue.getMessage());
                            paramProcOk = false;
                        }
                    }
                    else
                    {
                        paramProcOk = false;
                    }
                }
                // Timeout
                else if (key.equalsIgnoreCase(TIMEOUT))
                {
                    try
                    {
                        mTimeout = Integer.parseInt(value);
                    }
                    catch(NumberFormatException nfe)
                    {
                        // The message shows the timeout that remains in effect, which is the
                        // default or the last valid -t.
                        System.out.println(mEMG.getMessage("FRM-92494", new Object[]{Integer.valueOf(mTimeout)}));
                    }
                }
            }
        }
        return paramProcOk && postProcSuccess;
    }/* processCmdLineParameters */

    /**
     * Each response line is split at its first '=', so "a=b=c" stores key "a" with value "b=c".
     * Lines starting with '#' and lines without '=' are not stored, but every line is kept in sb
     * for the error dump. If a key repeats, the later line wins. The result is true only if at
     * least one pair was found.
     */
    private boolean getAppletParamsFromServer()
    {
        // Collect the returned page so it can be shown if no applet
        // parameters are found.
        StringBuilder sb = new StringBuilder();
        BufferedReader br = null;
        try
        {
            URLConnection httpConnection = mServerURL.openConnection();
            httpConnection.setConnectTimeout(mTimeout);
            httpConnection.setReadTimeout(mTimeout);
            // Read response
            InputStream is = httpConnection.getInputStream();
            // No charset is given, so the platform default encoding decodes the page.
            InputStreamReader isr = new InputStreamReader(is);
            br = new BufferedReader(isr);
            // Prepare applet parameter lookup
            mAppletParams = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
            String lineSeparator = System.getProperty("line.separator");
            String bufLine = br.readLine();
            String token[];
            String trimBufLine;
            while(bufLine != null)
            {
                // Skip comment lines
                trimBufLine = bufLine.trim();
                if(!(trimBufLine.startsWith("#")))
                {
                    // Maximum two tokens
                    token = trimBufLine.split("=", 2);
                    if (token.length == 2)
                    {
                        // Store trimmed key and value.
                        mAppletParams.put(token[0].trim(), token[1].trim());
                    }
                }
                // Prepare debug in case anything goes wrong later on
                sb.append(trimBufLine);
                sb.append(lineSeparator);
                // Read next
                bufLine = br.readLine();
            }
            if(mAppletParams.size() != 0)
            {
                // If the documentbase parameter is missing we use the server's
                // file property as approximation.
                String value = mAppletParams.get(DOCBASE);
                if(value == null || value.equals(""))
                {
                    value = mServerURL.getFile();
                    mAppletParams.put(DOCBASE, value);
                }
                //standaloneapp
                mAppletParams.put(STANDALONEAPP, "true");
                return true;
            }
            else
            {
                // No applet parameter found: Give some error message plus the
                // returned httpPage for better problem determination.
                System.out.println(mEMG.getMessage("FRM-92492"));
                System.out.println(sb.toString());
            }
        }
        catch(SocketTimeoutException se)
        {
            // Every failure prints its message and reaches the final return false; the finally
            // block closes the reader on both paths.
            System.out.println(se.getMessage());
        }
        catch(MalformedURLException mue)
        {
            System.out.println(mue.getMessage());
        }
        catch(UnsupportedEncodingException uee)
        {
            System.out.println(uee.getMessage());
        }
        catch(IOException ioe)
        {
            System.out.println(ioe.getMessage());
        }
        finally
        {
            closeStream(br);
        }

        return false;
    }/* getAppletParamsFromServer */

    /**
     * For each jar the local copy is compared with the remote Last-Modified and Content-Length and
     * downloaded only when the remote one is newer or a different size; the local file is then
     * added to the class loader. The first failure returns false. An ARCHIVE of only commas splits
     * into an empty array and also gives false.
     */
    private boolean getArchivesFromServer()
    {
        BufferedInputStream bis = null;
        BufferedOutputStream bos = null;
        boolean success = false;

        String codebase = mAppletParams.get(JAVA_CODEBASE);
        String archive = mAppletParams.get(JAVA_ARCHIVE);
        String location = getArchiveDirLocation();

        // The cache location is printed before CODEBASE and ARCHIVE are checked.
        System.out.println(mEMG.getText("FRM-92891", new Object[]{location}));

        if(codebase == null || codebase.isEmpty())
        {
             return success;
        }

        if(archive == null || archive.isEmpty())
        {
             return success;
        }

        // Trimming to avoid errors if the configuration parameter
        // value contain leading or trailing whitespace.
        codebase = codebase.trim();

        String[] archives = archive.split(",");
        int length = archives.length;
        String filename;
        byte[] data = new byte[1024];
        int count = 0;
        int bufferSize = data.length;
        long remotesize = -1;
        String remotename;
        Method addURL;
        if (length != 0)
        {
            try
            {
                // addURL is protected on URLClassLoader; setAccessible below allows calling it on
                // the system class loader.
                addURL = URLClassLoader.class.getDeclaredMethod("addURL", new Class[]{URL.class});
            }
            catch (NoSuchMethodException nme)
            {
                System.out.println(nme.getMessage());
                return success;
            }
            addURL.setAccessible(true);
            for(int i = 0; i < length; i++)
            {
                filename = archives[i].trim();
                try
                {
                    File file = new File(location + File.separator + filename);
                    // An empty name between two commas resolves to the cache directory itself,
                    // which also fails this check and stops the whole method.
                    if (!isInsideDir(new File(location), file))
                    {
                        throw new IOException(filename);
                    }
                    // A missing local file has length 0 and lastModified 0, so any remote date
                    // after the epoch triggers a download.
                    long size = file.length();
                    long modified = file.lastModified();
                    remotename = getArchiveURL(codebase, filename);
                    URL url = new URL(remotename);
                    // Set up timeout limit properties on HTTP connection
                    URLConnection httpConnection = url.openConnection();
                    httpConnection.setConnectTimeout(mTimeout);
                    httpConnection.setReadTimeout(mTimeout);
                    // When the server gives no length this is -1, which never equals a file
                    // length, so the jar is downloaded every time.
                    remotesize = httpConnection.getContentLength();
                    // Download only if the remote archive is newer or differs in size
                    if(httpConnection.getLastModified() > modified || remotesize != size)
                    {
                        bis = new BufferedInputStream(httpConnection.getInputStream());
                        // FileOutputStream truncates any older cached copy before the new bytes
                        // are written.
                        bos = new BufferedOutputStream(new FileOutputStream(file));
                        count = 0;
                        while((count = bis.read(data,0, bufferSize)) != -1)
                        {
                            bos.write(data, 0, count);
                        }
                        bos.flush();
                        bos.close();
                        bis.close();
                    }
                    // Add the local archive to the system class loader
                    url = file.toURI().toURL();
                    addURL.invoke(ClassLoader.getSystemClassLoader(), new Object[]{url});
                    success = true;
                }
                catch(MalformedInputException mie)
                {
                    System.out.println(mie.getMessage());
                    return false;
                }
                catch (IOException ioe)
                {
                    System.out.println(ioe.getMessage());
                    return false;
                }
                catch (SecurityException se)
                {
                    System.out.println(se.getMessage());
                    return false;
                }
                catch (IllegalAccessException iae)
                {
                    System.out.println(iae.getMessage());
                    return false;
                }
                catch (InvocationTargetException ite)
                {
                    System.out.println(ite.getMessage());
                    return false;
                }
                finally
                {
                    // Also runs on exceptions, closing a half-written download; streams already
                    // closed in the try are closed again through closeStream.
                    closeStream(bos);
                    closeStream(bis);
                }
            }
        }
        return success;
    }/* getArchivesFromServer */

    /**
     * Accepts null, since streams stay null for jars that were not downloaded.
     */
    private static void closeStream(Closeable stream)
    {
        try
        {
            if(stream != null)
            {
                stream.close();
            }
        }
        catch(IOException ioe)
        {
            // A stream that is broken already has nothing left to give
        }
    }/* closeStream */

    /**
     * run() executes on the calling thread; no new Thread is started.
     */
    public static void main(String[] args)
    {
        FormsStandAloneApp formsApp = new FormsStandAloneApp(args);
        formsApp.run();
    }/* main */

    /**
     * Each step runs only if the one before it returned true, and each failure prints its own
     * message.
     */
    @Override
    public void run()
    {
        if (processCmdLineParameters())
        {
            if (getAppletParamsFromServer())
            {
                if (getArchivesFromServer())
                {
                    // The stub receives the scheme, host and port target together with the
                    // parameter map that the earlier steps completed.
                    FormsAppletStub      stub          = new FormsAppletStub(mTarget, mAppletParams);
                    FormsAppletIntegration integration = new FormsAppletIntegration(stub);

                    // Starting Forms integration layer
                    integration.startApplet();
                }
                else
                {
                    System.out.println(mEMG.getMessage("FRM-92491"));
                }
            }
            else
            {
                System.out.println(mEMG.getMessage("FRM-92490"));
            }
        }
        else
        {
            printUsage();
        }
    }/* run */
} /* FormsStandAloneApp */
