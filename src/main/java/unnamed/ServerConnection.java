/*
 * Makes one HTTP POST to the server. The constructor appends xml=true to the url. fetch sends
 * everything after the first '?' as a form-encoded body to the part before it, accepts only status
 * 200, and parses the response stream into a Token. close releases the stream and the connection.
 * Failures surface as HttpException for other status codes and as LoadException for I/O errors
 * while sending or parsing.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

import mobi.calrero.Navigator;

/**
 * Makes an HTTP POST request and parses the XML response.
 */
 
public final class ServerConnection
{
	/**
	 * Static, so it is shared by all instances, and close releases whichever connection was opened
	 * last.
	 */
	private static HttpConnection conn;
	private int responseCode;
	private InputStream input;
	private String url;
	
	/**
	 * For example, a.mobi becomes a.mobi?xml=true, while a.mobi?x=1 becomes a.mobi?x=1&xml=true.
	 */
	public ServerConnection(String url)
	{
		char separator; 
      	int endOfUrl = url.indexOf('?');
       	separator = (endOfUrl == -1) ? '?' : '&';
        this.url = url + separator + "xml=true";
	}
	
	
	
	
	/**
	 * Posts the query part of the url and parses the response.
	 * @return the parsed response
	 * @throws Exception
	 */
	public final Token fetch() throws Exception
	{
		// Help and about requests go to fixed pages under the configured url and drop the original
		// parameters; about adds the encoded midlet name.
		if(url.indexOf("help.mobi") >= 0)
			url =  Messages.getString("url") + "/j2me/help/helpj2me"+ "1.0"  + ".jsp?";
		else if(url.indexOf("about.mobi") >= 0)
			 url = Messages.getString("url") + "/j2me/about/aboutj2me"+ "1.0" +"_"+ 14 +".jsp?"+encodeMidletName();

		OutputStream output = null;

		Messages.getString("before_connection");
		try
		{	
			String postBody = null;
			
			int endOfUrl = url.indexOf('?')+1; 

			// get parameters after '?' 
			if(endOfUrl!=-1)
			{	
				// The body is the query part, and name searches add searchType=name to it.
				postBody = url.substring(endOfUrl);
				
	          	// search by name
	          	if (url.indexOf("searchData.mobi") != -1) 
	           	{        			
	          		postBody = new StringBuffer(postBody).append("&searchType=name").toString();
	           	}
			}
			
			Messages.getString("about_to_connect");
			
			// Connect to URL removing parameters
			conn=(HttpConnection)Connector.open(url.substring(0,url.indexOf("?")),Connector.READ_WRITE);
			
			conn.setRequestMethod(HttpConnection.POST);
			
			conn.setRequestProperty("Connection", "Keep-Alive");
			
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			
			output= conn.openOutputStream();
			
			Messages.getString("connection_success");
			
			//send parameters in POST
			if(postBody != null)
				output.write(postBody.getBytes());
			
			responseCode=conn.getResponseCode();
		
			// Only status 200 opens the input stream; any other code throws with the server's
			// message and code 5.
			if(responseCode==HttpConnection.HTTP_OK)
			{
				Messages.getString("connection_success");
				
				input=conn.openInputStream();
				
				Messages.getString("connection_success");
			}
			else throw new HttpException(conn.getResponseMessage(),responseCode,5);
	
			output.close();
		}
		catch(IOException e){
			 // I/O failures while connecting or sending become LoadException code 20; parse
			 // failures become code 21.
			 throw new LoadException(e.getMessage(),20);
		}
		

		Messages.getString("data_received");
		
		// The response is decoded as UTF-8 and fully parsed before it is returned.
		Token tok = new Token();
		tok.setInput(input,"UTF-8");

		try
		{
			tok.parse();
		}
		catch(IOException e)
		{
			throw new LoadException(e.getMessage(),21);
		}

		return tok;
	}
	
    /**
     * @return the midlet name parameter, url encoded
     */
    private static String encodeMidletName()
    {
    	// Percent-encodes spaces, #, &, : and commas, so a name My App gives midletname=My%20App;
    	// all other characters, the = included, pass through.
    	String result = "midletname="+Navigator.midletName;
    	
    	
    	StringBuffer str = new StringBuffer(result);
		StringBuffer res = new StringBuffer();
    	
    	for(int i=0; i<str.length(); i++)
		{
			if(str.charAt(i) == ' ')
				res.append("%20");
			else if(str.charAt(i) == '#')
				res.append("%23");
			else if(str.charAt(i) == '&')
				res.append("%26");
			else if(str.charAt(i) == ':')
				res.append("%3a");
			else if(str.charAt(i) == ',')
				res.append("%2C");
			else res.append(str.charAt(i));
		}
    	return res.toString();
	}

    /**
     * Errors while closing are ignored, and each field is set to null once it has closed.
     */
    public final void close(){
        if (input != null){
            try{
                input.close();
                input=null;
            }
            catch (Exception e){}
        }
        if(conn!=null)
        {
            try
            {     
                conn.close();
                conn=null;
            }
            catch(Exception e){}
        }
            
    }

}
