package com.pelnoza.mediaapp.util;

/**
 * タグ名とクラス名からXMLTagDOMを生成するファクトリ
 */
public abstract class XMLClassFactory
{
	public abstract XMLTagDOM create(String tag, String class_name, String[] attr_list);

	public abstract String getDataNoTagDefault();
}
