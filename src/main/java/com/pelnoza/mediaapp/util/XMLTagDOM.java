/*
 * Holds one XML element with text content and a fixed set of allowed attribute names. It is filled
 * either from a DOM node by parse or through setData and setAttribute, and written back out
 * through an XmlSerializer. Instances share an XMLClassFactory, and XMLTagGroupDOM extends this
 * class to hold child elements; getClassType tells the two apart.
 */
package com.pelnoza.mediaapp.util;

import java.io.IOException;
import java.util.HashMap;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xmlpull.v1.XmlSerializer;

public class XMLTagDOM {
	
	protected final String mTag;
	protected final String[] mAttrList;
	protected String mData = "";
	protected XMLClassFactory mFactory;
	
	/**
	 * Created on the first attribute stored, so null means no attribute has been read or set.
	 */
	protected HashMap<String, String> mAttrData = null;
	/**
	 * Per-attribute output filter consulted by isAttrOutput: only an entry set to false suppresses
	 * an attribute, and a null map or a missing entry lets it through.
	 */
	protected HashMap<String, Boolean> mXMLAttrOutptFlg = null;
	
	final static int XML_CLASS_TYPE_SINGLE = 0;
	public int getClassType() { return XMLTagDOM.XML_CLASS_TYPE_SINGLE; }
	
	public boolean isSelfTag(String tag) {
		return mTag.equals(tag);
	}

	
	public XMLTagDOM(XMLClassFactory factory, String tag, String[] attr_list){
		mFactory = factory;
		mTag = tag;
		mAttrList = attr_list;
	}
	
	public boolean parse(Node node){
		boolean exist = true;

		parseAttr(node);	// tag属性のパース

		if( (node == null) || (!node.hasChildNodes()) ) {
			return true;
		}
		
		NodeList child_node_list = node.getChildNodes();
		
		for(int i=0;i<child_node_list.getLength();i++){
			
			Node child_node = child_node_list.item(i);
			
			// Text and CDATA children are appended in document order onto mData, so
			// <t>ab<![CDATA[cd]]></t> gives "abcd"; element children are ignored. Because mData
			// starts as "" and is not reset here, a second parse of the same object appends again.
			if(child_node.getNodeType() == Node.TEXT_NODE || child_node.getNodeType() == Node.CDATA_SECTION_NODE){

				parseText(child_node);

			}
		}
		
		return exist;
	}
	
	protected boolean parseText(Node node){
		
		boolean exist = true;
		
		if(mData == null){
			
			mData = node.getNodeValue();
			
		} else {

			mData = mData + node.getNodeValue();
		}
		
		return exist;
	}
	
	protected boolean parseAttr(Node node){
		
		boolean exist = false;
		
		// Only names listed in mAttrList are read, and other attributes on the node are ignored.
		// Returns false when there is no list or when no attribute has ever been stored.
		if(mAttrList == null){
			return exist;
		}
		
		exist = true;
		
		NamedNodeMap attributes_node = node.getAttributes();
		
		for(String attr:mAttrList){
			
			Node attr_data = attributes_node.getNamedItem(attr);
			
			if(attr_data != null){
				
				if(mAttrData == null){
					mAttrData = new HashMap<String, String>();
				}
				
				mAttrData.put(attr, attr_data.getNodeValue());
			}
		}
		
		if(mAttrData == null){
			exist = false;
		}
		
		return exist;
	}
	
	public boolean setAttribute(String attr_name, String data){
		
		boolean rtn = false;
		
		if(mAttrList == null){
			return rtn;
		}
		
		// Stops at the first matching name; a name not in mAttrList is rejected and false is
		// returned.
		for(int i=0;i<mAttrList.length && !rtn;i++){
			
			if(attr_name.equals(mAttrList[i])){
				
				if(mAttrData == null){
					mAttrData = new HashMap<String, String>();
				}
				
				mAttrData.put(attr_name, data);
				rtn = true;
			}
		}
		
		return rtn;
	}
	
	public String setData(String data){
		mData = data;
		return data;
	}
	
	void generateXML(XmlSerializer serializer) throws IllegalArgumentException, IllegalStateException, IOException{

		// XmlSerializer takes attributes only right after startTag and before any text, hence this
		// order.
		serializer.startTag("", mTag);
		
		generateXMLAttribute(serializer);
		
		if(mData != null){
			serializer.text(mData);
		}
		
		serializer.endTag("", mTag);
	}
	
	void generateXMLAttribute(XmlSerializer serializer) throws IllegalArgumentException, IllegalStateException, IOException{
		
		if((mAttrData == null) || (mAttrList == null)){
			return;
		}
		
		// Attributes are written in mAttrList order, skipping those filtered out or never given a
		// value.
		for(String attr_name:mAttrList){
			
			if(isAttrOutput(attr_name)){
				
				String value = mAttrData.get(attr_name);
				
				if(value != null){
					serializer.attribute("", attr_name, value);
				}
			}
		}
	}
	
	boolean isAttrOutput(String attr_name){
		
		boolean output = true;
		
		if(mXMLAttrOutptFlg != null){
			
			Boolean filter = mXMLAttrOutptFlg.get(attr_name);
			
			if(filter != null && !filter){
				output = false;
			}
		}
		
		return output;
	}
	
	
	public String getData(){
		return mData;
	}
	
	/**
	 * Returns "" rather than null for a missing attribute.
	 */
	public String getAttr(String attr){
		
		String rtn = mAttrData != null ? mAttrData.get(attr) : null;
		if(rtn == null){
			rtn = "";
		}
		
		return rtn;
	}
}
