package com.pelnoza.mediaapp.util;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * 広告リストXML(alist &gt; array &gt; article)のパーサ
 */
public class RootParser
{
	private Alist mRoot = null;

	public void parse(InputStream is) throws SAXException, ParserConfigurationException, IOException
	{
		Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(is).getDocumentElement();
		mRoot = (Alist) new ClassFactory().create(root.getNodeName(), Alist.class.toString(), null);
		mRoot.parse(root);
	}

	public Alist getRoot()
	{
		return mRoot;
	}
}
