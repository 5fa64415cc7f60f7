/*
 * Checks the bridge applet against a live J2J that J2JTest starts with one object, s, loaded from
 * a file. Each fromJava() reply is compared with the servlet's answer for that call.
 */
import static org.junit.Assert.assertEquals;

import com.lanbetra.j2j.J2JTest;
import org.junit.After;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

//
// The bridge applet, made as BridgeExample makes it, calls a running J2J.
// Applet needs a display: run under xvfb-run -a where there is none.
//
public class BridgeTest {

  /**
   * Reuses J2JTest's folder, so J2JTest.file() has a root to write into.
   */
  @ClassRule public static TemporaryFolder tmp = J2JTest.tmp;

  @After
  public void stop() throws Exception
  {
    // Stops the static server; the new instance only gives access to stop().
    new J2JTest().stop();
  }

  @Test
  public void bridgePostsCallsToTheServlet() throws Exception
  {
    String base = J2JTest.start("objects", J2JTest.file("bridge.txt", "s = new com.lanbetra.j2j.Sample(\"sam\", 1)"));
    bridge b = BridgeExample.open(base+"/J2J");
    assertEquals("sam greets bob & co", b.fromJava("s.greet", "bob & co"));
    assertEquals("3", b.fromJava("s.add", "1@#$1"));
    assertEquals("@#$sam@#$v1", b.fromJava("s.vector", ""));
    assertEquals("can not find instance of nobody", b.fromJava("nobody.greet", "bob"));
  }
}
