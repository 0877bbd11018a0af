/*
 * Root XML node that registers the "array" child tag to Array, so the factory builds Array
 * objects; getArray returns just those children in parse order.
 */
package com.pelnoza.mediaapp.util;

import java.util.ArrayList;

public class Alist extends XMLTagGroupDOM
{
	public static final String ARRAY = "array";

	public Alist(XMLClassFactory factory, String tag, String[] attr_list)
	{
		super(factory, tag, attr_list);
		mTagList.put(ARRAY,new XMLTagListElement(Array.class.toString(),null));
	}
	
	public ArrayList<Array> getArray()
	{
		ArrayList<Array> list = new ArrayList<Array>();
		for (XMLTagDOM element : mTagData)
		{
			if (element.isSelfTag(ARRAY))
			{
				list.add((Array)element);
			}
		}
		return list;
	}
}
