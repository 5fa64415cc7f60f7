/*
 * Starts the J2J servlet in an embedded Jetty on a free local port and checks its replies over
 * HTTP. start() keeps the server and base URL in static fields that http() and stop() depend on,
 * so each test starts exactly one server, and stop() runs after every test. http() also keeps the
 * last connection so a test can read its headers. Objects and pages come from files written under
 * the shared temporary folder.
 */
package com.lanbetra.j2j;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.After;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

//
// Runs the real J2J in an embedded Jetty, mapped to /J2J and to *.jhtml,
// and speaks HTTP to it.
//
public class J2JTest {

  /**
   * It is public and static so BridgeTest can use it as its own class rule.
   */
  @ClassRule public static TemporaryFolder tmp = new TemporaryFolder();

  private static Server server;
  private static String base;
  /**
   * This holds the last http() connection, so a test can check the response's content type.
   */
  private static HttpURLConnection con;

  private static final String SAMPLE = "com.lanbetra.j2j.Sample";

/**
 * Starts J2J with the given init parameters, name and value in turn.
 *
 * @return String : the server's base URL
 */
  public static String start(String... params) throws Exception
  {
    // Port 0 lets the system pick a free port. The real port is read back from getURI() after
    // start().
    server = new Server(new InetSocketAddress("localhost", 0));
    ServletContextHandler context = new ServletContextHandler();
    ServletHolder holder = new ServletHolder(J2J.class);
    // Arguments are taken in pairs: ("root", dir, "servlet", "/J2J") sets two init parameters.
    // With no arguments, none are set.
    for (int i=0; i < params.length; i+=2) holder.setInitParameter(params[i], params[i+1]);
    // A single holder is used under both mappings, so /J2J and any .jhtml path reach the same
    // servlet instance.
    context.addServlet(holder, "/J2J");
    context.addServlet(holder, "*.jhtml");
    server.setHandler(context);
    server.start();
    base = "http://localhost:"+server.getURI().getPort();
    return (base);
  }

  /**
   * Writes the text as UTF-8 under the temporary folder. The returned path is passed as the
   * objects parameter or as a page.
   */
  public static String file(String name, String text) throws Exception
  {
    File f = new File(tmp.getRoot(), name);
    Files.write(f.toPath(), text.getBytes("UTF-8"));
    return (f.getPath());
  }

/**
 * GETs the path, or POSTs the form to it when one is given.
 */
  static String http(String path, String form) throws Exception
  {
    con = (HttpURLConnection)new URL(base+path).openConnection();
    if (form!=null)
    {
      // Sending a body makes HttpURLConnection use POST. Without a form the request stays a GET.
      con.setDoOutput(true);
      OutputStream os = con.getOutputStream();
      os.write(form.getBytes("UTF-8"));
      os.close();
    }
    InputStream is = con.getInputStream();
    ByteArrayOutputStream bo = new ByteArrayOutputStream();
    is.transferTo(bo);
    return (bo.toString("UTF-8"));
  }

  static String call(String params) throws Exception
  {
    // Posts a call the same way the bridge applet does. trim() removes the surrounding whitespace,
    // such as a trailing line end.
    return (http("/J2J?namiotde", "params="+URLEncoder.encode(params,"UTF-8")).trim());
  }

  @After
  public void stop() throws Exception
  {
    server.stop();
  }

  @Test
  public void objectsFileLoadsFiveObjects() throws Exception
  {
    // The file mixes lines starting with # and //, a blank line, entries with and without new, and
    // a trailing semicolon. The asserts show that a through e load, while f and the commented
    // lines do not.
    start("objects", file("objects.txt",
        "# g = "+SAMPLE+"()\n"+
        "// h = "+SAMPLE+"()\n"+
        "\n"+
        "a = new "+SAMPLE+"(\"first one\", 3);\n"+
        "b = "+SAMPLE+"()\n"+
        "c = "+SAMPLE+"('third', 1)\n"+
        "d = new "+SAMPLE+"()\n"+
        "e = new "+SAMPLE+"()\n"+
        "f = new "+SAMPLE+"()\n"));
    assertEquals("first one greets you", call("a.greet@#$you"));
    // names() returns {name, null, count}. The reply puts the delimiter before each element and
    // shows null as empty.
    assertEquals("@#$first one@#$@#$3", call("a.names@#$"));
    assertEquals("third greets me", call("c.greet@#$me"));
    assertEquals("true", call("j2j.exists@#$e"));
    assertEquals("false", call("j2j.exists@#$f"));
    assertEquals("false", call("j2j.exists@#$g"));
    assertEquals("false", call("j2j.exists@#$h"));
  }

  @Test
  public void framesetNamesTheFileUnderRoot() throws Exception
  {
    String root = tmp.getRoot().getPath();
    start("root", root);
    String frames = "<frame name=\"hframe\" src=\""+base+"/J2J?what=hframe\">\n"+
                    "<frame name=\"mframe\" src=\""+base+"/J2J?what=mframe&df="+root+"/page.html\">";
    // The df form and the bare query both resolve page.html under root into the main frame's src.
    assertTrue(http("/J2J?df=page.html", null).contains(frames));
    assertTrue(http("/J2J?page.html", null).contains(frames));
    // A .jhtml request without a servlet init parameter gets an error. With one, the frame URLs
    // become relative to that parameter, and df becomes the request path under root.
    assertTrue(http("/page.jhtml", null).contains("Can not find servlet name"));
    stop();
    start("root", root, "servlet", "/J2J");
    assertTrue(http("/dir/page.jhtml", null).contains(
        "<frame name=\"hframe\" src=\"/J2J?what=hframe\">\n"+
        "<frame name=\"mframe\" src=\"/J2J?what=mframe&df="+root+"/dir/page.jhtml\">"));
  }

  @Test
  public void mainFrameRewritesJavaCalls() throws Exception
  {
    String root = tmp.newFolder("site").getPath();
    start("root", root);
    String page = file("site/page.html",
        "<a onclick=\"x=java.obj.method(1,'a');\">\n"+
        "<b onclick=\"java.obj.other();java.j2j.id()\">\n");
    // Each java.obj.method(args) becomes parent.hframe.javabridge('obj.method',args). When there
    // are no arguments, no trailing comma is added.
    assertEquals("<a onclick=\"x=parent.hframe.javabridge('obj.method',1,'a');\">\n"+
                 "<b onclick=\"parent.hframe.javabridge('obj.other');parent.hframe.javabridge('j2j.id')\">\n",
                 http("/J2J?what=mframe&df="+page, null));
    assertTrue(http("/J2J?what=mframe&df="+page+".none", null).contains("Could not read data file "+page+".none"));
    String outside = file("page.html", "outside the root");
    // Files outside root, and paths that climb out with .., are refused with the same message as a
    // missing file.
    assertEquals("Could not read data file "+outside+"\n", http("/J2J?what=mframe&df="+outside, null));
    assertEquals("Could not read data file "+root+"/../page.html\n", http("/J2J?what=mframe&df="+root+"/../page.html", null));
  }

  @Test
  public void hiddenFrameHoldsTheBridge() throws Exception
  {
    start("codebase", "/applets");
    String frame = http("/J2J?what=hframe", null);
    assertTrue(frame.contains("<applet code=\"bridge.class\" codebase=\"/applets\" width=10 height=10>\n"+
                              "<param name=\"servlet\" value=\""+base+"/J2J\">"));
    assertTrue(frame.contains("document.applets[0].fromJava(fName,s)"));
    // The frame's script returns a 33-digit id, and the same digits must appear in the function
    // that builds URLs.
    Matcher m = Pattern.compile(" return '(\\d{33})';").matcher(frame);
    assertTrue(m.find());
    assertTrue(frame.contains("return s+'?'+id+'='+'"+m.group(1)+"';"));
  }

  @Test
  public void callsRunMethodsOfNamedObjects() throws Exception
  {
    start("objects", file("objects.txt", "s = new "+SAMPLE+"(\"sam\", 10)"));
    // add includes count, so 2+3+10 gives 15.
    assertEquals("15", call("s.add@#$2@#$3"));
    // The string arguments are converted to int, float and boolean parameters; 1.5/2 gives 0.75.
    assertEquals("0.75", call("s.half@#$1.5"));
    assertEquals("false", call("s.not@#$true"));
    assertEquals("sam greets bob", call("s.greet@#$bob"));
    assertEquals("@#$sam@#$@#$10", call("s.names@#$"));
    // Vector and Enumeration replies are formatted the same way as arrays.
    assertEquals("@#$sam@#$v10", call("s.vector@#$"));
    assertEquals("@#$sam@#$v10", call("s.elements@#$"));
    assertEquals("can not find instance of nobody", call("nobody.greet@#$bob"));
    assertEquals("can not find instance of <b>", call("<b>.greet@#$bob"));
    // This checks the last reply: errors also come back as plain text.
    assertTrue(con.getContentType().startsWith("text/plain"));
    // The empty field after the delimiter gives no argument, so greet(String) is not matched.
    assertEquals("can not invoke greet from class "+SAMPLE, call("s.greet@#$"));
    assertEquals("can not invoke missing from class "+SAMPLE, call("s.missing@#$1"));
  }

  @Test
  public void standardCalls() throws Exception
  {
    start();
    assertEquals("false", call("j2j.exists@#$t"));
    // create takes a name, a class and then constructor arguments. Reusing an existing name, or
    // giving an unknown class, answers false.
    assertEquals("true", call("j2j.create@#$t@#$"+SAMPLE+"@#$tee@#$4"));
    assertEquals("false", call("j2j.create@#$t@#$"+SAMPLE));
    assertEquals("false", call("j2j.create@#$u@#$no.such.Class"));
    assertEquals("tee greets you", call("t.greet@#$you"));
    assertEquals("true", call("j2j.exists@#$t"));
    // delete answers with an empty string.
    assertEquals("", call("j2j.delete@#$t"));
    assertEquals("false", call("j2j.exists@#$t"));
    assertTrue(call("j2j.id@#$").matches("\\d{33}"));
    assertEquals("7", call("j2j.random@#$7@#$1"));
    // Arguments that fail to parse give a message specific to random. A wrong argument count or an
    // unknown call gives the general message.
    assertEquals("invalid parameters for random()", call("j2j.random@#$a@#$1"));
    assertEquals("wrong standard call", call("j2j.random@#$7"));
    assertEquals("wrong standard call", call("j2j.exists@#$"));
    assertEquals("wrong standard call", call("j2j.create@#$t"));
    assertEquals("wrong standard call", call("j2j.other@#$t"));
  }

  @Test
  public void adminConsoleAddsAndDeletes() throws Exception
  {
    start("objects", file("objects.txt", "a = new "+SAMPLE+"()"));
    String page = http("/J2J?welcome", null);
    assertTrue(page.contains("<form name=\"mf\" method=post action=\""+base+"/J2J?welcome\">"));
    assertTrue(page.contains("<input type=checkbox name=\"_a\"></td><td nowrap>a</td><td nowrap>class "+SAMPLE+"</td>"));
    // In the form, what selects the action, J2J names the class, oname names the object and params
    // holds the constructor arguments.
    String add = "what=add&J2J="+SAMPLE+"&oname=";
    assertTrue(http("/J2J?welcome", add+"b&params=%22bee%22,2").contains("<i>b loaded ...</i>"));
    assertEquals("bee greets you", call("b.greet@#$you"));
    assertTrue(http("/J2J?welcome", add+"x&params=1").contains("<i>can not load x=new "+SAMPLE+"(1)</i>"));
    // A name of a single space, sent as + in the form, adds nothing and shows no message.
    assertFalse(http("/J2J?welcome", add+"+&params=").contains("<i>"));
    http("/J2J?welcome", add+"c");
    http("/J2J?welcome", add+"d");
    http("/J2J?welcome", add+"e");
    // After b, c, d and e are added, adding f is ignored without a message, matching the five
    // objects loaded from the file earlier.
    page = http("/J2J?welcome", add+"f");
    assertFalse(page.contains("<i>"));
    assertFalse(page.contains("name=\"_f\""));
    // Checkbox fields named _ followed by an object's name select which objects delete removes.
    page = http("/J2J?welcome", "what=delete&_a=on&_c=on");
    assertTrue(page.contains("<i>deleted: "));
    assertFalse(page.contains("name=\"_a\""));
    assertFalse(page.contains("name=\"_c\""));
    assertTrue(page.contains("name=\"_b\""));
  }
}
