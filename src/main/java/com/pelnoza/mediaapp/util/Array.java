/*
 * XML node that registers the "article" child tag to Article, so the factory builds Article
 * objects; getArticle filters the parsed children down to them in document order.
 */
package com.pelnoza.mediaapp.util;

import java.util.ArrayList;

public class Array extends XMLTagGroupDOM
{

	public static final String ARTICLE = "article";

	public Array(XMLClassFactory factory, String tag, String[] attr_list)
	{
		super(factory, tag, attr_list);

		mTagList.put(ARTICLE,new XMLTagListElement(Article.class.toString(),null));
	}
	
	public ArrayList<Article> getArticle()
	{
		ArrayList<Article> list = new ArrayList<Article>();
		for (XMLTagDOM element : mTagData)
		{
			if (element.isSelfTag(ARTICLE))
			{
				list.add((Article)element);
			}
		}
		return list;
	}
}
