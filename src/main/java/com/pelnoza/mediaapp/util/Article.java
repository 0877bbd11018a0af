/*
 * Leaf-holding XML node for one article; its six tag names are public so callers can read values
 * with getData.
 */
package com.pelnoza.mediaapp.util;

public class Article extends XMLTagGroupDOM
{
	public static final String ARTICLE_ID = "article_id";
	public static final String APP_ID = "app_id";
	public static final String PACKAGE = "package";
	public static final String TITLE = "title";
	public static final String URL = "url";
	public static final String ICON = "icon";

	public Article(XMLClassFactory factory, String tag, String[] attr_list)
	{
		super(factory, tag, attr_list);
		
		// A null class name makes ClassFactory fall back to a plain XMLTagDOM for each of these
		// tags, so they are stored as simple text elements.
		mTagList.put(ARTICLE_ID,new XMLTagListElement(null,null));
		mTagList.put(APP_ID,new XMLTagListElement(null,null));
		mTagList.put(PACKAGE,new XMLTagListElement(null,null));
		mTagList.put(TITLE,new XMLTagListElement(null,null));
		mTagList.put(URL,new XMLTagListElement(null,null));
		mTagList.put(ICON,new XMLTagListElement(null,null));
	}
	
}
