/*
 * Forwards one call from the page's JavaScript to the servlet and returns its text reply.
 * fromJava() resolves the servlet address against the page's location, posts the method name and
 * arguments as one encoded form field, reads the whole reply and drops one trailing line end.
 */
import java.applet.Applet;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

//
// The page's half of J2J: the hidden frame's javabridge() hands each call
// to fromJava(), which posts it to the servlet and returns its answer.
//
public class bridge extends Applet {

  private static final String SERVLET  = "servlet";
  private static final String EXECUTE  = "namiotde";
  private static final String PARAMS   = "params";
  private static final String PARAM_DELIMETER = "@#$";

/**
 * Called by the page's JavaScript: posts the call to the servlet.
 *
 * @param fName String : obj.method
 * @param s String : the arguments joined with @#$
 * @return String : the servlet's answer, without its line end
 */
  public String fromJava(String fName, String s)
  {
    String answer;
    try
    {
      URL url = new URL(getDocumentBase(), getParameter(SERVLET)+"?"+EXECUTE);
      HttpURLConnection con = (HttpURLConnection)url.openConnection();
      con.setDoOutput(true);
      OutputStream os = con.getOutputStream();
      // The name and arguments travel in one field, split by the delimiter. After URL encoding the
      // body is pure ASCII, so the ISO-8859-1 bytes are exact.
      os.write((PARAMS+"="+URLEncoder.encode(fName+PARAM_DELIMETER+s,"UTF-8")).getBytes("ISO-8859-1"));
      os.close();
      InputStream is = con.getInputStream();
      ByteArrayOutputStream bo = new ByteArrayOutputStream();
      byte[] buf = new byte[4096];
      int n;
      while ((n = is.read(buf)) > 0) bo.write(buf,0,n);
      is.close();
      answer = bo.toString("ISO-8859-1");
    }
    catch (IOException e)
    {
      // A failure is returned as the exception's text instead of being thrown.
      return (e.toString());
    }
    // The order matters: "3\r\n" loses "\n" and then "\r", giving "3".
    if (answer.endsWith("\n"))   answer = answer.substring(0,answer.length()-1);
    if (answer.endsWith("\r"))   answer = answer.substring(0,answer.length()-1);
    return (answer);
  }
}
