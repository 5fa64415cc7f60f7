/*
 * Serves Java objects held in server memory to JavaScript running in a browser page. Objects are
 * built by reflection from lines of the form "name = new Class(args)", read from a file at init,
 * added through an admin form or created by a client call, and all are kept in one static table
 * shared by every request. A plain request returns a two-frame page. The hidden frame holds an
 * applet and a javabridge script function. The main frame shows a file from the document root with
 * each "java." call rewritten to go through javabridge. Requests whose query is the execute token
 * are answered by executeRequest, which splits the delimited arguments, invokes the named method
 * reflectively and writes the result as plain text.
 */
package com.lanbetra.j2j;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.security.SecureRandom;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpUtils;

//
// Java(tm) to JavaScript(tm) implementation
//
public class J2J extends HttpServlet {

  /**
   * Static, so every servlet instance and request thread serializes on this one monitor while
   * getId builds an id.
   */
  public static Object SessionIdLock = new Object();

  /**
   * Count of random decimal digits that getId appends after the millisecond timestamp.
   */
  private static final int    HOW_LONG = 20;
  private static final String VERSION  = "ver. 1.5";
  private static final String CPR      = "&copy;&nbsp;<a href=mailto:info@vendor.example>Vendor Software</a>&nbsp;";
  private static final String CLASSNAME= "J2J";
  private static final String STDLIB   = "j2j";
  private static final String EXISTS   = "exists";
  private static final String DELETE   = "delete";
  private static final String CREATE   = "create";
  private static final String ID       = "id";
  private static final String RANDOM   = "random";
  private static final String BRIDGE   = "bridge.class";
  private static String NEWLINE        = "\n";

  /**
   * Set in init from the platform. Used to terminate DOCUMENT_ROOT and to turn '/' in request
   * paths into file paths in getFile.
   */
  private static String separator;
  private static final String HFRAME   = "hframe";
  private static final String MFRAME   = "mframe";
  /**
   * Exact query string that doGet routes to executeRequest; it must match the whole query, not a
   * parameter.
   */
  private static final String EXECUTE  = "namiotde";
  private static final String ACTION   = "what";
  private static final String DATAFILE = "df";
  private static final String PARAMS   = "params";
  /**
   * Joins call arguments and list results. The generated JavaScript skips exactly three characters
   * after each match, so this token's length must stay three.
   */
  private static final String PARAM_DELIMETER = "@#$";
  
  private static final String SERVLET  = "servlet";
  private static final String ROOT     = "root";
  private static final String OBJECTS  = "objects";
  private static final String BASE     = "codebase";

  private static final String ADMIN    = "admin";
  private static final String DEFADMIN = "welcome";

  /**
   * Whole query string that opens the admin console. Taken from the "admin" init parameter,
   * falling back to DEFADMIN.
   */
  private static String admin = null;

  /**
   * When non-empty, getUrl returns this configured servlet URL instead of deriving one from the
   * request.
   */
  private static String THIS_SERVLET = "";
  private static String DOCUMENT_ROOT= "";
  private static String JAVA_FILE    = "";
  private static String CODEBASE     = "";
  private static final String NEW    ="new";

  private static final String JAVA_CALL = "java.";
 
  /**
   * Slot indexes into the three-element array returned by getParamArray: parameter classes,
   * parameter values and total length.
   */
  private static final int TYPES = 0;
  private static final int VALUES= 1;
  private static final int DIM   = 2;

  /**
   * Alternating row colours for the admin objects table.
   */
  private static final String ODD  = "#D5E6E1";
  private static final String EVEN = "#F7F7F7";

  private static final String ADD  = "add";
  private static final String OBJNAME = "oname";

  /**
   * Maps an object name to a two-element array holding its Class and its instance. Both adding
   * paths that check a limit, processLine and adminPage, stop creating objects once five entries
   * exist.
   */
  private static Hashtable inst     = null;
  /**
   * Caches loaded classes by name, so createObject calls Class.forName only once per class name.
   */
  private static Hashtable cls      = null;
  
  public J2J() { }

/**
 * Called by servlet container. Initializes arrays, opens Java
 * object files and loads them to memory.
 *
 * @param config ServletConfig
 * @exception ServletException
 */
  public void init(ServletConfig config)
   throws ServletException
  {
    // Must run first, because getInitParameter reads the config that the superclass stores here.
    super.init(config);
    // Recreated on each init, so objects from an earlier initialization are dropped before the
    // objects file is read again.
    inst     = new Hashtable();
    cls      = new Hashtable();
    NEWLINE  = System.getProperty("line.separator");
    separator= System.getProperty("file.separator");
    System.out.println(CPR+" "+VERSION);    
    if ((THIS_SERVLET    = getInitParameter(SERVLET)) == null)
         THIS_SERVLET    = "";
    if ((admin           = getInitParameter(ADMIN))   == null)
         admin           = DEFADMIN;
    if ((DOCUMENT_ROOT   = getInitParameter(ROOT))    == null)
         DOCUMENT_ROOT   = "";
    // Ensures DOCUMENT_ROOT ends with a separator so a relative path can be appended directly;
    // "/var/www" becomes "/var/www/". An empty root stays empty, so paths resolve against the
    // working directory.
    if (DOCUMENT_ROOT.length()>0 && 
        !DOCUMENT_ROOT.endsWith(separator)) DOCUMENT_ROOT+= separator;
    if ((CODEBASE        = getInitParameter(BASE))    == null)
         CODEBASE        = "";
    // With no "objects" init parameter this is null and no objects are preloaded.
    JAVA_FILE = getInitParameter(OBJECTS);
    if (JAVA_FILE!=null && inst!=null) loadJava(JAVA_FILE);
  }

/**
 * Loads Java objects to memory.
 *
 * @param jf String
 */
  private void loadJava(String jf)
  {
    System.out.println("load java objects from "+jf);
    try
    {
      BufferedReader br = new BufferedReader(
         new InputStreamReader(new FileInputStream(jf)));
      String line;
      while ((line = br.readLine())!=null)
      {
        // Normalizes a line before parsing. "  a = new Foo(1);  " becomes "a = new Foo(1)". Blank
        // lines and lines starting with '#' or "//" are skipped.
        line = line.trim(); 
        if (line.endsWith(";")) line = line.substring(0,line.length()-1).trim();
        if (line.length()>0 && 
            line.charAt(0) != '#' && 
            !line.startsWith("//")) processLine(line);
      }
      br.close();
    }
    catch (Exception e){ System.out.println("can not load java objects from "+jf); }
  }

/**
 * Processes a line from Java script with object name assignment.
 *
 * @param line String
 */
  private void processLine(String line)
  {
    int idx;
    String oname, cname;
    String params;
    // The '=' must be neither the first nor the last character. For "a = new Foo(1, 'x')", oname
    // is "a" and cname is "new Foo(1, 'x')", which loses the "new " prefix and becomes "Foo(1,
    // 'x')".
    if ((idx=line.indexOf("="))<=0 || 
        idx ==line.length()-1)
    {
      System.out.println("can not process line: "+line);  
      return;
    }
    oname =line.substring(0,idx).trim();
    cname =line.substring(idx+1).trim();
    if (cname.startsWith(NEW+" "))
        cname = cname.substring(NEW.length()).trim();
    if (oname.length()==0  || cname.length()==0) 
    {
      System.out.println("can not process line: "+line);  
      return;
    }
    // An existing name is reported and kept; the first definition wins.
    if (inst.get(oname)!=null)
    {
      System.out.println("duplicate name "+oname);  
      return;
    }
    // Requires an opening parenthesis after at least one class-name character and a closing one at
    // the very end. The text between them, "1, 'x'", becomes params, and "Foo" becomes the class
    // name.
    if ((idx = cname.indexOf("("))<=0 || 
        !cname.endsWith(")"))
    {
      System.out.println("can not process line "+line);
      return;
    }
    params=cname.substring(idx+1,cname.length()-1).trim();
    cname =cname.substring(0,idx).trim();
    // Once five objects exist, further lines are dropped without any message.
    if (inst.size()< 5) createObject(oname,cname,params,line);
  }

  /**
   * Removes one pair of matching surrounding double or single quotes: "'abc'" gives "abc".
   * Mismatched pairs and strings shorter than two characters come back unchanged.
   */
  private String prepareString(String s)
  {
    if (s==null) return (null);
    if (s.length()<2) return (s);
    if (s.charAt(0)=='"' && s.charAt(s.length()-1)=='"') return (s.substring(1,s.length()-1));
    if (s.startsWith("'") && s.endsWith("'")) return (s.substring(1,s.length()-1));
    return (s);
  }

/**
 * Actually creates and loads a Java object into memory.
 *
 * @param oname String
 * @param className String
 * @param params String
 * @param line String
 */
  private boolean createObject(String oname, 
                              String className, 
                              String params, 
                              String line)
  {
    Class c;
    Object[] ls;
    // Stored in inst under the object's name only after the instance is built, so a failure leaves
    // no entry.
    Object[] arr = new Object[]{null, null}; // 0 is class; 1 is instance
    // Looks in the class cache first; only an unknown class name reaches Class.forName, and only a
    // successful load is cached.
    if ((c = (Class)cls.get(className))==null)
    {
      try { c = Class.forName(className);
            cls.put(className, c);
          }
      catch (Exception ce)
      {
        System.out.println("can not load class "+className);  
        return (false);
      }
    }
    arr[0] = c;
    if (params.length()!=0)
    {
      // Params may arrive wrapped in parentheses, as from adminPage; getParamArray strips them. A
      // null result means the text held no arguments.
      ls = getParamArray(params,0);
      if(ls==null)
      {
        System.out.println("can not process line "+line);
        return (false);
      }
      Constructor ct = null;
      try
      {
        // Matching is by exact parameter types as getParamArray infers them (int, float, boolean,
        // String), so a constructor declared with Integer, long or double parameters is not found
        // for these arguments.
        ct = c.getConstructor((Class[])ls[TYPES]);
        if (ct!=null)
        {
          arr[1] = ct.newInstance((Object[])ls[VALUES]);
          // Replaces any entry with the same name; callers do their own duplicate checks before
          // calling.
          inst.put(oname,arr);
        }
        else
        {
          System.out.println("can not create object instance "+line);
          return (false);
        }
      }
      catch (Exception e)
      {
        System.out.println("can not create object instance "+line);
        return (false);
      }
    }
    else
    {
      try
      {
        // Needs an accessible no-argument constructor; otherwise an exception lands in one of the
        // catches below and false is returned.
        arr[1] = c.newInstance();
        inst.put(oname,arr);
      }
      catch (NoSuchMethodError ne)
      {
        System.out.println("can not create object instance "+line);
        return (false);
      }
      catch (Exception e)
      {
        System.out.println("can not create object instance "+line);
        return (false);
      }
    }
    return (true);
  }

/**
 * Parses parametrs from string call into nessesary classes
 * with proper values.
 *
 * @param params String
 * @param offset int : number of leading slots left free in the result arrays
 * @return Object[]
 */
  private Object[] getParamArray(String params, int offset)
  {
    Object[] ans = null;
    Vector vLt = new Vector();
    String cstr;
    String ch;
    // Tokenizes the argument text. A token starting with a quote runs to the next identical quote
    // and keeps both quotes; any other token runs to the next comma. For "1, 'a,b', x" the tokens
    // are "1", "'a,b'" and "x".
    String pr = params.trim();
    int count=0;
    String delim = ",";
    if (pr.length()==0) cstr = ""; else
    {
      if (pr.charAt(0)=='(') pr = pr.substring(1);
      if (pr.endsWith(")")) pr = pr.substring(0,pr.length()-1);
      pr    = pr.trim();
      // Bare "()" with no offset yields null, which createObject treats as a failure.
      if (pr.length()==0 && offset==0) return(null);
      if (pr.length()> 0)
      {
        if (pr.charAt(0)=='"') delim = "\""; else
        if (pr.charAt(0)=='\'')delim ="'"; else
        delim = ",";
        cstr  = pr.substring(0,1);
        pr    = pr.substring(1);
      }
      else cstr = "";
      while (pr.length()!=0)
      {
        ch = pr.substring(0,1);
        if (ch.equals(delim))
        {
          // Quoted tokens get their closing quote back so prepareString can strip the pair later.
          // A comma after the closing quote is skipped, and the next character picks the new
          // delimiter.
          if (delim.equals("\"") || delim.equals("'")) cstr+=delim;
          vLt.addElement(cstr);
          count++;
          cstr = "";
          pr= pr.substring(1).trim();
          if (pr.length()==0) break;
          cstr = pr.substring(0,1);
          if (cstr.charAt(0)==',') 
          { 
            pr   = pr.substring(1).trim(); 
            cstr = "";
            if (pr.length()==0) break;
            cstr  = pr.substring(0,1);
          }
          if (cstr.charAt(0)=='"') delim = "\""; else
          if (cstr.charAt(0)=='\'')delim ="'"; else
          delim = ",";
        }
        else
        {
          cstr += ch;
        }
        // Drops the character just handled. Characters after a closing quote that are not a comma
        // join the next token.
        pr = pr.substring(1);
      }
      // last parameter
      if (cstr.length()> 0)
      {
        count++;
        vLt.addElement(cstr);
      }
    }
    if (vLt.size()==0) 
    {
      // With no tokens, an offset of zero gives null. A positive offset still yields arrays of
      // length offset, with every slot left for the caller.
      if (offset==0 && count==0)  return (null); else count=0;
    }
    // The first offset slots stay null; parsed values fill slots offset through count-1, so token
    // k lands at index offset+k.
    count += offset;
    ans    = new Object[3];
    Class[]  pCt;
    Object[] pVl;
    String st;
    pCt = new Class[count];
    pVl = new Object[count];
    ans[TYPES]= pCt;
    ans[VALUES]= pVl;
    ans[DIM]= new Integer(count);
    for (int i=offset; i<count; i++)
    {
      try
      {
        st    =(String)vLt.elementAt(i-offset);
        // Tries int, then float, then a boolean literal, and otherwise uses a String. "2.5"
        // becomes float, "1" becomes int, and "1 " becomes float, because Float.valueOf trims
        // whitespace and Integer.valueOf does not.
        pVl[i]= Integer.valueOf(st);
        pCt[i]= Integer.TYPE;
        continue;
      }
      catch (Exception ee){}
      try 
      {
        st    =(String)vLt.elementAt(i-offset);
        pVl[i]= Float.valueOf(st);
        pCt[i]= Float.TYPE;
        continue;
      }  
      catch (Exception ee){}
      st = prepareString((String)vLt.elementAt(i-offset));
      // Runs after quote stripping, so both true and 'true' become boolean true.
      if (st.equals("true"))  { pCt[i]=Boolean.TYPE; pVl[i] = new Boolean(true); } else
      if (st.equals("false")) { pCt[i]=Boolean.TYPE; pVl[i] = new Boolean(false);     } else
      {
        pCt[i]=String.class;
        pVl[i]= st;
      }
    }
    return (ans);
  }

/**
 * Servlet doPost method is implemented via this doGet in this servlet.
 *
 * @param req HttpServletRequest
 * @param res HttpServletResponse
 * @exception ServletException
 * @exception IOException
 */
  public void doPost(HttpServletRequest req, HttpServletResponse res)
                       throws ServletException, IOException
  {
    doGet(req,res);
  }

/**
 * Forwarded request goes here.
 *
 * @param req HttpServletRequest
 * @param res HttpServletResponse
 * @exception ServletException
 * @exception IOException
 */
  public void  doGet(HttpServletRequest req, HttpServletResponse res)
                    throws ServletException, IOException
  {
    String url;
    String action="";
    int idx;
    // The request URL without its query, used as the admin form's post target.
    url = HttpUtils.getRequestURL(req).toString();
    if ((idx=url.indexOf("?"))>0) url=url.substring(0,idx);
    String query = req.getQueryString();
    // No query means the request URI itself names the file to frame.
    if (query==null) { parseFile(query,req,res); return; }
    // administrator console
    if (query.equals(admin))                     { adminPage(req,res,url);  return; }
    if (query.equals(EXECUTE))                   { executeRequest(req,res); return; }
    action = getFromQuery(query,ACTION+"=");
    if (action.equals(HFRAME))                   { getHiddenFrame(req,res); return; }
    if (action.equals(MFRAME))                   { getMainFrame(query,req,res); return; }
    parseFile(query,req,res);
  }

/**
 * Administrator console processes here.
 *
 * @param req HttpServletRequest
 * @param res HttpServletResponse
 * @param url String
 * @exception IOException
 */
  private void adminPage(HttpServletRequest req,
                         HttpServletResponse res,
                         String url)
          throws IOException
  {
    String oName= "";
    String cName= "";
    String params;
    String line;
    String message = "";
    String action;
    PrintWriter out  = res.getWriter();
    Enumeration names;
    // The action comes from the hidden "what" field, which the console's fun() script fills before
    // submitting.
    if ((action = req.getParameter(ACTION))!=null)
    {
      if (action.equals(DELETE))
      {
        names = req.getParameterNames();
        while (names.hasMoreElements())
        {
          // Every checked box is named "_" plus an object name, so each parameter with that prefix
          // removes that object. Removing an unknown name does nothing and is still listed in the
          // message.
          if ((action=(String)names.nextElement()).startsWith("_"))
          {
            inst.remove(action.substring(1));
            message = message+" "+action.substring(1);
          }
        }
        if (message.length()>0) message = "deleted: "+message;
      } 
      else { if (action.equals(ADD)) 
             {
               oName  = req.getParameter(OBJNAME);
               cName  = req.getParameter(CLASSNAME);
               params = req.getParameter(PARAMS);
               if (oName==null) oName="";
               if (cName==null) cName="";
               if (params==null)params="";
               oName = oName.trim();
               cName = cName.trim();
               params= params.trim();
               // Bare arguments get parentheses. "1,'x'" becomes "(1,'x')", matching the form
               // createObject expects and getParamArray strips.
               if (params.length() >0 && !params.startsWith("(")) params="("+params+")";
               // With an empty name, an empty class or five objects already loaded, nothing is
               // created and no message is shown.
               if (oName.length() >0 && cName.length() >0 && inst.size() < 5)
               {
                 // Built only for status and error messages; creation uses the separate arguments.
                 line    = oName+"="+NEW+" "+cName+params;
                 if (createObject(oName,cName,params,line)) 
                      message = oName+" loaded ..."; else
                      message = "can not load "+line;
               }
             } 
           }
    }
    res.setContentType("text/html");
    out.println("<html>");
    out.println("<head>");
    out.println("<title>J2J console</title>");
    out.println("</head>");
    out.println("<body bgcolor=\"#FFFFFF\">");
    out.println(setScript());
    if (message.length()>0) out.println("<br><i>"+message+"</i><br>");
    out.println("<h2><center>Objects</center></h2>");
    out.println("<br>");
    out.println(objectsTable(url));
    out.println(CPR+VERSION);
    out.println("</body>");
    out.println("</html>");
  }

/**
 * JavaScript part of admin console
 *
 * @return String
 */
  private String setScript()
  {
    // Emits fun(what), which sets the hidden "what" field of form "mf" and submits it. The form
    // and field names must match those written by objectsTable.
    StringBuffer sb = new StringBuffer();
    sb.append("<script language=\"JavaScript\">\n");
    sb.append("function fun(what)\n");
    sb.append("{ document.mf.what.value=what; document.mf.submit(); }\n");
    sb.append("</script>\n");
    return (sb.toString());
  }

/**
 * Formats Java object table.
 *
 * @param url String
 * @return String
 */
  private String objectsTable(String url)
  {
    StringBuffer sb = new StringBuffer();
    String color = ODD;
    String key;
    Object[] ls;
    Enumeration e;
    // Posts back to the servlet URL with the admin query so doGet routes the submission to
    // adminPage again.
    sb.append("<form name=\"mf\" method=post action=\""+url+"?"+admin+"\">\n");
    sb.append("<input type=hidden name=\""+ACTION+"\">\n");
    sb.append("<table width=98% border=0>");
    sb.append("<tr bgcolor=#CCCCFF><td nowrap>&nbsp;</td><td nowrap>Name</td><td nowrap>Class</td></tr>\n");
    e = inst.keys();
    while (e.hasMoreElements())
    {
      key = (String)e.nextElement(); 
      ls  = (Object[])inst.get(key);
      sb.append("<tr bgcolor=\""+color+"\">");
      sb.append("<td width=5 nowrap>");
      sb.append("<input type=checkbox name=\"_"+key+"\">");
      sb.append("</td>");
      // ls[0] is the stored Class, printed by its toString, for example "class java.util.Date".
      sb.append("<td nowrap>"+key+"</td><td nowrap>"+ls[0]+"</td></tr>\n");
      if (color.equals(ODD)) color=EVEN; else color = ODD;
    }
    sb.append("</table>\n");
    sb.append("<br><br>");
    sb.append("<table>\n");
    sb.append("<tr>");
    // The Delete button is offered only when at least one object is loaded.
    if (inst.size() > 0)
        sb.append("<td align=left nowrap><input type=button value=Delete onClick=\"fun('"+DELETE+"');\"></td>");
    else
        sb.append("<td nowrap>&nbsp;</td>");    
    sb.append("<td nowrap>&nbsp;&nbsp;</td>");
    sb.append("<td align=right nowrap>Name&nbsp;<input type=text size=10 name=\""+OBJNAME+"\">&nbsp;&nbsp;Class&nbsp;<input type=text size=18 name=\""+CLASSNAME+"\">&nbsp;Params&nbsp;<input type=text name=\""+PARAMS+"\">&nbsp;");
    sb.append("<input type=button value=Add onClick=\"fun('"+ADD+"');\"></td></tr>");
    sb.append("</table>\n");
    sb.append("</form>");
    return (sb.toString());
  }

/**
 * Entering point - formating frameset.
 *
 * @param query String
 * @param req HttpServletRequest
 * @param res HttpServletResponse
 * @exception IOException
 */
  private void parseFile(String query, HttpServletRequest req, HttpServletResponse res)
               throws IOException
  {
    // getUrl yields null unless a servlet URL is configured or the request targets the servlet by
    // class name. In that case only an error line is written.
    String url = getUrl(req);
    String file= getFile(query,req);
    res.setContentType("text/html");
    PrintWriter out = res.getWriter();
    out.println("<html>");
    if (url==null)
      out.println("<br>Can not find servlet name. Check initial parameters");
    else
    {  
      // The main frame takes the full height, so the hidden frame that carries the applet and
      // bridge script takes no visible space.
      out.println("<frameset rows=\"*,100%\" border=0>");
      out.println("<frame name=\""+HFRAME+"\" src=\""+url+"?"+ACTION+"="+HFRAME+"\">");
      // The main frame receives the already resolved file path as df. With root "/var/www/" and
      // URI "/docs/a.html", df is "/var/www/docs/a.html", and getMainFrame reads it back
      // unchanged.
      out.println("<frame name=\""+MFRAME+"\" src=\""+url+"?"+ACTION+"="+MFRAME+"&"+DATAFILE+"="+file+"\">");
      out.println("</frameset>");
    }
    out.println("</html>");
    out.flush();
    out.close();
  }

/**
 * Returns unique session ID.
 *
 * @return String
 */
  private String getId()
  {
    String ret = "";
    synchronized(SessionIdLock)
    {
      // The id is the current millisecond count followed by HOW_LONG random digits. Each digit is
      // 10 times a double in [0,1), truncated; 0.73 gives 7.
      long l = System.currentTimeMillis();
      Random r = new SecureRandom();
      ret = (String.valueOf(l));
      for (int i = 1; i <= HOW_LONG; i++)
      {
        double rd = 10.0 * r.nextDouble();
        ret=ret+(int)rd;
      }
    }
    return ret;
  }

/**
 * Returns random int value.
 *
 * @param start String
 * @param length String
 * @return String
 */
  private String randomValue(String start, String length)
  {
    int s, l;
    Random r = new Random();
    try
    {
      // Non-numeric input returns an error text as the result instead of throwing.
      s = Integer.parseInt(start);
      l = Integer.parseInt(length);
    }
    catch (Exception e)
    {
      return ("invalid parameters for "+RANDOM+"()");
    }
    // Gives a value from start up to, but excluding, start+length when length is positive. Start
    // "10" and length "5" with a draw of 0.62 gives 10+3.1, truncated to 13.
    return(""+(int)(s+l*r.nextDouble()));
  }

//
// Java(tm) to JavaScript interface.
//
/**
 * Executes a direct request from client browser - invokes a method,
 * returns a value from it.
 *
 * @param req HttpServletRequest
 * @param res HttpServletResponse
 * @exception IOException
 */
  private void executeRequest(HttpServletRequest req, HttpServletResponse res)
             throws IOException
  {
    String call, params;
    String value ="";
    String name  ="";
    String result ="";
    String line;
    Object element;
    Object[]   ls;
    Object[] arr = new Object[]{null, null}; // 0 is class; 1 is instance
    int idx;
    // The params parameter must be present and hold at least one delimiter. The text before the
    // first delimiter is the call name, and later segments are joined with commas.
    // "obj.getX@#$1@#$'a'" gives name "obj.getX" and call "1,'a'".
    params= req.getParameter(PARAMS);
    call  = "";
    idx   = params.indexOf(PARAM_DELIMETER);
    name  = params.substring(0,idx);
    if (params.length()<=idx+PARAM_DELIMETER.length()) params = "";
    else
    {
      params=params.substring(idx+PARAM_DELIMETER.length()).trim();
      while (params.length() > 0)
      {
        idx = params.indexOf(PARAM_DELIMETER);
        if (idx<0)
        {
          if (call.length() > 0) call+=",";
          call  += params;
          params = "";
        }
        else
        {
          if (call.length() > 0) call+=",";
          call  += params.substring(0,idx);
          if (params.length()>idx+PARAM_DELIMETER.length())
              params =params.substring(idx+PARAM_DELIMETER.length()).trim();
          else
              params = "";
        }
      }
    }
    // Splits at the first dot into object name and method name, so "obj.getX" gives "obj" and
    // "getX". A name with no dot, or a dot at either end, leaves the object name empty, and the
    // lookup below then fails.
    idx = name.indexOf(".");
    if (idx > 0 && idx<name.length()-1)
    {
      value = name.substring(0,idx);
      name  = name.substring(idx+1);
    }
    // Names under the "j2j" prefix are built-in operations and never reach a stored object. exists
    // and delete look only at their first argument.
    if (value.equals(STDLIB))
    {
      if (name.equals(EXISTS))
      {
        if (call.length()==0) result = "wrong standard call"; else
        {
          if ((idx=call.indexOf(","))>0) call = call.substring(0,idx);
          result = ""+(inst.get(call)!=null);
        }
      } else
      if (name.equals(DELETE))
      {
        if (call.length()==0) result = "wrong standard call"; else
        {
          if ((idx=call.indexOf(","))>0) call = call.substring(0,idx);
          inst.remove(call);
          result = "";
        }
      } else
      if (name.equals(CREATE))
      {
        // Arguments are object name, class name, then constructor arguments. "a,java.util.Date"
        // creates a with no arguments; "a,Foo,1,2" calls Foo(1,2). An existing name answers
        // "false".
        if (call.length()==0||(idx=call.indexOf(","))<0) result = "wrong standard call"; else
        {
          value= call.substring(0,idx);
          call = call.substring(idx+1);
          if ((idx=call.indexOf(","))<0)
          {
            name = call;
            call = "";
          }
          else
          {
            name = call.substring(0,idx);
            call = call.substring(idx+1);
          }
          if ((arr=(Object[])inst.get(value))!=null) result = "false"; else
          {
            line = value+"="+NEW+" "+name+"("+call+")";
            result = ""+createObject(value, name ,call, line);
          }
        }
      } else
      if (name.equals(ID))
      {
        result = getId();
      } else
      if (name.equals(RANDOM))
      {
        if ((idx=call.indexOf(","))<0) result = "wrong standard call"; else
        {
          result = randomValue(call.substring(0,idx),call.substring(idx+1));
        }
      } else
      result = "wrong standard call";
    }
    else
    {
      // Any other prefix names a stored object. Its public method is looked up by exact parameter
      // types, so only int, float, boolean and String signatures can match.
      arr = (Object[])inst.get(value);
      if (arr==null) result = "can not find instance of "+value; else
      {
        Class c = (Class)arr[0];
        Object o= arr[1];
        try
        {
          if (call.length()>0)
          {
            ls = getParamArray(call, 0);
            Method m = c.getMethod(name,(Class[])ls[TYPES]);
            Object answer = m.invoke(o, (Object[])ls[VALUES]);
            // A null component type means the return type is not an array. The declared type's
            // toString, such as "class java.util.Vector" or "interface java.util.Enumeration", is
            // searched by text to pick list formatting.
            if (m.getReturnType().getComponentType()==null)
            {
              String curS = m.getReturnType().toString();
              if (curS.indexOf("java.util.Vector")> 0)
              {
                if (answer==null) result = ""; else
                {
                  Vector vLt = (Vector)answer;
                  if (vLt.size()==0) result = ""; else
                  {
                    for (int i=0; i < vLt.size(); i++)
                    {
                      // Each element gets a leading delimiter, so ["a","b"] becomes "@#$a@#$b".
                      // The bridge script sees the delimiter and returns an array. Elements are
                      // cast to String, so any other element type ends in the catch below.
                      result = result+PARAM_DELIMETER;
                      result = result+(String)vLt.elementAt(i);
                    }
                  }
                }
              } else
              if (curS.indexOf("java.util.Enumeration")> 0)
              {
                if (answer==null) result = ""; else
                {
                  Enumeration en = (Enumeration)answer;
                  if (!en.hasMoreElements()) result = ""; else
                  {
                    while (en.hasMoreElements())
                    {
                      result = result+PARAM_DELIMETER;
                      result = result+(String)en.nextElement();
                    }
                  }
                }
              } else // single element
              if (answer==null) result = ""; else
              result = ""+answer;
            }
            else
            {
              // Array results use the same leading-delimiter form. Array.get boxes primitive
              // elements, and null elements become empty strings.
              for (int i=0; i < Array.getLength(answer); i++)
              {
                result = result+PARAM_DELIMETER;
                if ((element=Array.get(answer, i))!=null)
                result = result+element;
              }
            }
          }
          else // no parameters
          {
            // A null parameter-type list selects the no-argument overload. Results are formatted
            // exactly as in the branch above.
            Method m = c.getMethod(name,null);
            Object answer = m.invoke(o, null);
            if (m.getReturnType().getComponentType()==null)
            {
              String curS = m.getReturnType().toString();
              if (curS.indexOf("java.util.Vector")> 0)
              {
                if (answer==null) result = ""; else
                {
                  Vector vLt = (Vector)answer;
                  if (vLt.size()==0) result = ""; else
                  {
                    for (int i=0; i < vLt.size(); i++)
                    {
                      result = result+PARAM_DELIMETER;
                      result = result+(String)vLt.elementAt(i);
                    }
                  }
                }
              } else
              if (curS.indexOf("java.util.Enumeration")> 0)
              {
                if (answer==null) result = ""; else
                {
                  Enumeration en = (Enumeration)answer;
                  if (!en.hasMoreElements()) result = ""; else
                  {
                    while (en.hasMoreElements())
                    {
                      result = result+PARAM_DELIMETER;
                      result = result+(String)en.nextElement();
                    }
                  }
                }
              } else // single element
              if (answer==null) result = ""; else
              result = ""+answer;
            }
            else
            {
              for (int i=0; i < Array.getLength(answer); i++)
              {
                result = result+PARAM_DELIMETER;
                if ((element=Array.get(answer, i))!=null)
                result = result+element;
              }
            }
          }
        }
        catch (Exception e)
        { result = "can not invoke "+name+" from class "+c.getName(); }
        if (result==null) result ="";
      }
    }

    PrintWriter out = res.getWriter();
    res.setContentType("text/plain");
    out.println(result);
    out.flush();
    out.close();
  }

/**
 * Formes a main frame content - file contents.
 *
 * @param query String
 * @param req HttpServletRequest
 * @param res HttpServletResponse
 * @exception IOException
 */
  private void getMainFrame(String query, HttpServletRequest req, HttpServletResponse res)
               throws IOException
  {
    int idx;
    String line;
    String file;
    String prefix;
    String rest;
    PrintWriter out = res.getWriter();
    // df holds a full path already prefixed with DOCUMENT_ROOT by getFile. It is used as given,
    // without URL decoding.
    file = getFromQuery(query,DATAFILE+"=");
    res.setContentType("text/html");
    if (file.length()==0) out.println("<html><br>Could not open data file</html>"); else
    {
      try 
      {
        // Canonical forms resolve ".." and links, and Path.startsWith compares whole name
        // elements. A file outside the document root raises an exception that is reported like an
        // unreadable file.
        if (!new File(file).getCanonicalFile().toPath().startsWith(new File(DOCUMENT_ROOT+".").getCanonicalFile().toPath()))
          throw new IOException(file);
        BufferedReader br = new BufferedReader(
           new InputStreamReader(new FileInputStream(file)));
        while ((line = br.readLine()) != null)
        {
          // rewrite each java.method(args) call into a call of the hidden frame bridge
          while ((idx=line.indexOf(JAVA_CALL))>=0)
          {
            // Rewrites every "java." occurrence, including ones inside strings or comments. "x =
            // java.obj.getX(1);" becomes "x = parent.hframe.javabridge('obj.getX',1);". The
            // inserted text contains no "java.", so each pass removes one occurrence and the loop
            // ends.
            if (idx>0) prefix = line.substring(0,idx);
            else       prefix = "";           
            prefix += "parent."+HFRAME+".javabridge('";
            rest  = line.substring(idx+JAVA_CALL.length());
            while (rest.length()> 0)
            {
              if (rest.charAt(0)=='(')
              {
                prefix +="'";
                rest  = rest.substring(1);
                break;
              }
              else
              {
                prefix +=rest.substring(0,1);
                rest =rest.substring(1);
              }
            }
            // A comma is added only when arguments follow. "java.obj.f();" becomes
            // "parent.hframe.javabridge('obj.f');".
            if (needComma(rest)) prefix+=",";
            line = prefix+rest;
          }
          out.println(line);        
        }
        br.close();
      }
      catch (Exception e)
      {  out.println("Could not read data file "+file); }
    }
    out.flush();
    out.close();
  }

/**
 * Formes a content of a hidden frame, applet tag and
 * all neccessary JavaScript methods.
 *
 * @param req HttpServletRequest
 * @param res HttpServletResponse
 * @exception IOException
 */
  private void getHiddenFrame(HttpServletRequest req, HttpServletResponse res)
               throws IOException
  { 
     // A new id per hidden-frame load is baked into the script as a literal, and rewriteURL
     // returns it.
     String sessionId = getId();
     PrintWriter out = res.getWriter();
     res.setContentType("text/html");
     out.println("<html>");
     // The applet is loaded from the configured codebase and gets the servlet URL as its "servlet"
     // parameter.
     out.println("<applet code=\""+BRIDGE+"\" codebase=\""+CODEBASE+"\" width=10 height=10>");
     out.println("<param name=\""+SERVLET+"\" value=\""+getUrl(req)+"\">");
     out.println("</applet>");
     out.println("<script language=\"JavaScript\">");
     out.println("function javabridge(fName)");
     out.println("{");
     out.println(" var s='';");
     // j2j.rewriteURL is handled in the page without calling the applet. With three arguments, for
     // example ('j2j.rewriteURL', document, 'sid'), each link and form action lacking "sid=" gets
     // "sid=" plus the session id. A fourth argument supplies the value instead.
     out.println(" if (fName=='"+STDLIB+".rewriteURL' && javabridge.arguments.length>2)");
     out.println(" {");
     out.println("   if (javabridge.arguments.length==3)");
     out.println("      return rewriteURL(javabridge.arguments[1],javabridge.arguments[2]);");
     out.println("   else");
     out.println("      return rewriteURL(javabridge.arguments[1],javabridge.arguments[2],javabridge.arguments[3]);");
     out.println(" }");
     // Other calls join the arguments after the name with the delimiter and pass them to the
     // applet's fromJava. A reply containing the delimiter loses its first three characters and is
     // split into an array.
     out.println(" for (i=1;i<javabridge.arguments.length;i++)");
     out.println(" { if (s!='') { s+='"+PARAM_DELIMETER+"';}");
     out.println(" s+=javabridge.arguments[i]; }");
     out.println(" s=document.applets[0].fromJava(fName,s);");
     out.println(" i=s.indexOf('"+PARAM_DELIMETER+"');");
     out.println(" if (i<0) return s;");
     out.println(" ans=new Array(); s=s.substring(3); i=s.indexOf('"+PARAM_DELIMETER+"'); j=0;");
     out.println(" while (i>=0)");
     out.println(" { ans[j]=s.substring(0,i); j=j+1; s=s.substring(i+3); i=s.indexOf('"+PARAM_DELIMETER+"'); }");
     out.println(" ans[j]=s; return ans; ");
     out.println("}");
     out.println("function rewriteURL1(s,id)");
     out.println("{");
     out.println("if (s.indexOf('?')>0) return s+'&'+id+'='+'"+sessionId+"';");
     out.println("return s+'?'+id+'='+'"+sessionId+"';");
     out.println("}");
     out.println("function rewriteURL2(s,id,vl)");
     out.println("{");
     out.println("if (s.indexOf('?')>0) return s+'&'+id+'='+vl;");
     out.println("return s+'?'+id+'='+vl;");
     out.println("}");
     out.println("function rewriteURL(doc)");
     out.println("{");
     out.println(" i=rewriteURL.arguments.length;");
     out.println(" if (i>1)");
     out.println("  {");
     out.println("   tmp=rewriteURL.arguments[1];");
     out.println("   for (j=0; j<doc.links.length; j++)");
     out.println("   {");
     out.println("     s=doc.links[j].href;");
     out.println("     if (s.indexOf(tmp+'=')<0)");
     out.println("     {");
     out.println("       if (i==2) doc.links[j].href=rewriteURL1(s,tmp);");
     out.println("       else      doc.links[j].href=rewriteURL2(s,tmp,rewriteURL.arguments[2]);");
     out.println("     }");
     out.println("    }");
     out.println("   for (j=0; j<doc.forms.length; j++)");
     out.println("   {");
     out.println("     s=doc.forms[j].action;");
     out.println("     if (s.indexOf(tmp+'=')<0)");
     out.println("     {");
     out.println("       if (i==2) doc.forms[j].action=rewriteURL1(s,tmp);");
     out.println("       else      doc.forms[j].action=rewriteURL2(s,tmp,rewriteURL.arguments[2]);");
     out.println("     }");
     out.println("    }");
     out.println("  }");
     out.println(" return '"+sessionId+"';");
     out.println("}");
     out.println("</script>");
     out.println("</html>");
     out.flush();
     out.close();
  }

/**
 * Returns a full path file from the very request.
 *
 * @param query String
 * @param req HttpServletRequest
 */
  private String getFile(String query,HttpServletRequest req)
  {
    String rq, tmp="";
    rq = req.getRequestURI();
    // When the servlet itself is requested, the file comes from df= or, failing that, from the
    // whole query. Otherwise the request URI names the file.
    if (rq.endsWith(CLASSNAME) || rq.endsWith(CLASSNAME+".class"))
    {
       if (query==null) return (null);
      tmp = getFromQuery(query,DATAFILE+"=");
      if (tmp.length()==0) tmp = query;
    } else tmp = rq;
    if (tmp==null) return (tmp);
    if (tmp.length()==0) return (tmp);
    // One leading slash is dropped and the rest is appended to DOCUMENT_ROOT. "docs/a.html" with
    // root "/var/www/" gives "/var/www/docs/a.html".
    if (tmp.charAt(0)=='/') tmp=tmp.substring(1);
    return (DOCUMENT_ROOT+tmp.replace('/',separator.charAt(0)));
  }
  
/**
 * Returns only sevlet part of a path call
 *
 * @param req HttpServletRequest
 * @return String
 */
  private String getUrl(HttpServletRequest req)
  {
    // A configured servlet URL always wins. Otherwise a URL is derived only when the request names
    // the servlet class, and any other path yields null.
    if (THIS_SERVLET.length() > 0) return (THIS_SERVLET);
    String rq = req.getRequestURI();
    String url= HttpUtils.getRequestURL(req).toString();
    int idx;
    if ((idx=url.indexOf("?"))>0) url=url.substring(0,idx);
    if (rq.endsWith(CLASSNAME) ||
        rq.endsWith(CLASSNAME+".class")) return (url);
    return (null);
  }

  private boolean needComma(String s)
  {
    char ch;
    s=s.trim();
    // Empty remaining text counts as arguments to come. A ')' or ';' next means the call has none.
    if (s.length()==0) return (true);
    if ((ch=s.charAt(0))==')') return (false);
    if (ch==';')               return (false);
    return (true);
  }

/**
 * Returns a well-formated value from query string, with the given name
 *
 * @param query String
 * @param name  String
 * @return String
 */
  private String getFromQuery(String query, String name)
  {
    int idx;
    String st;
    if (query==null) return ("");
    // Finds the first occurrence of the name anywhere in the query and returns text up to the next
    // '&', without URL decoding. For "what=mframe&df=/a", name "df=" gives "/a"; an absent name
    // gives "".
    if ((idx=query.indexOf(name))<0) return ("");
    st = query.substring(idx+name.length());
    if ((idx=st.indexOf("&"))<0) return (st);
    return (st.substring(0,idx));
  }

/**
 * Returns servlet info
 *
 * @return String
 */
  public String getServletInfo()
  {
    return("A Java to JavaScript integration "+VERSION);
  }
}
