/*
 * Maps the class-name strings registered in tag lists to concrete node types. Names are compared
 * in Class.toString() form, e.g. "class com.pelnoza.mediaapp.util.Array", and a null or unknown
 * name yields a plain XMLTagDOM.
 */
package com.pelnoza.mediaapp.util;

public class ClassFactory extends XMLClassFactory
{
	@Override
	public XMLTagDOM create(String tag, String class_name, String[] attr_list)
	{
		XMLTagDOM element = null;
		if (class_name != null)
		{
			if (class_name.equals(Alist.class.toString()))
				element = new Alist(this, tag, attr_list);

			else if (class_name.equals(Array.class.toString()))
				element = new Array(this, tag, attr_list);

			else if (class_name.equals(Article.class.toString()))
				element = new Article(this, tag, attr_list);
		}
		if (element == null)
			element = new XMLTagDOM(this, tag, attr_list);
		return element;
	}

	@Override
	public String getDataNoTagDefault()
	{
		return "";
	}
}
