/*
 * Constants: the app server host used in URLs and a URL-encoded publisher name.
 */
package mobi.rennovik.common;

public class Config 
{
	public static final String AppServer = "app.example";
	public static final String pubName = "EXAMPLE%20PUBLISHER";

}
