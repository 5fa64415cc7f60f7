/*
 * Lets the bridge applet run outside a browser by acting as its AppletStub. open() attaches a stub
 * that answers the document base, the code base and the one parameter, servlet, with the same URL.
 * main() joins the command-line arguments the way the page does, calls fromJava() and prints the
 * reply.
 */
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.net.MalformedURLException;
import java.net.URL;

//
// Stand-in for the browser with a Java plug-in, which exists nowhere now:
// it plays the page's part, hands the bridge applet its servlet parameter
// and calls fromJava() the way the hidden frame's javabridge() does.
//
// usage: BridgeExample http://localhost:8080/J2J obj.method [arg ...]
//
public class BridgeExample implements AppletStub {

  private URL servlet;

  public BridgeExample(URL servlet) { this.servlet = servlet; }

  public boolean isActive()                { return (true); }
  /**
   * fromJava() resolves the servlet parameter against this base. The parameter is absolute, so the
   * request goes to the given URL.
   */
  public URL getDocumentBase()             { return (servlet); }
  public URL getCodeBase()                 { return (servlet); }
  public String getParameter(String name)  { return ("servlet".equals(name)?servlet.toString():null); }
  public AppletContext getAppletContext()  { return (null); }
  public void appletResize(int w, int h)   { }

/**
 * Makes the applet as the page's applet tag would.
 *
 * @param servlet String : the servlet's URL
 * @return bridge
 */
  public static bridge open(String servlet) throws MalformedURLException
  {
    bridge b = new bridge();
    b.setStub(new BridgeExample(new URL(servlet)));
    return (b);
  }

  public static void main(String[] args) throws Exception
  {
    String s = "";
    // Arguments from index 2 on are joined with @#$, so {url, s.add, 1, 1} gives "1@#$1". With no
    // arguments s stays empty.
    for (int i=2; i < args.length; i++)
    {
      if (s.length() > 0) s+="@#$";
      s+=args[i];
    }
    System.out.println(open(args[0]).fromJava(args[1], s));
  }
}
