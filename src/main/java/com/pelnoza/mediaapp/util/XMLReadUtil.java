/*
 * Parses a property-list XML stream with DOM and turns each dictionary inside the top-level array
 * into one XMLConfigData entry. readXML walks plist, then dict, then array, then dict, and at each
 * level keeps only element nodes with the expected tag name, so whitespace text and other nodes
 * are skipped. Inside each inner dict it looks for key elements whose text is Icon, Label or URL.
 * For each such key it takes the next data or string element after the key as the value. Tag names
 * and key texts come from XMLTagUtil.
 */
package com.pelnoza.mediaapp.util;

import android.util.Base64;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * IPSW設定ファイルよりアイコンイメージ情報を取得する
 *
 */
public class XMLReadUtil {

	/**
	 * IPSW設定ファイル（xml）よりアイコン情報を取得する
	 * 
	 * @param is
	 * 			<br>設定ファイルのInputStream
	 * @return ArrayList<XMLConfigData>
	 * 			<br>設定ファイルから取得したアイコン情報
	 * @exception UnsupportedEncodingException
	 * @exception NoSuchAlgorithmException
	 * @exception NoSuchPaddingException
	 * @exception IllegalBlockSizeException
	 * @exception BadPaddingException
	 * @exception DOMException
	 */
	public ArrayList<XMLConfigData> readXML(InputStream is) throws UnsupportedEncodingException, DOMException, NoSuchAlgorithmException, NoSuchPaddingException, IllegalBlockSizeException, BadPaddingException{
		// Parser failures are printed and rethrown as an unchecked RuntimeException, so none of
		// the parser's checked exceptions reach the caller.
		Document doc;
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory
					.newInstance();
			DocumentBuilder builder = factory.newDocumentBuilder();
			doc = builder.parse(is);
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		} catch (IOException e) {
			e.printStackTrace();
			throw new RuntimeException();
		} catch (SAXException e) {
			e.printStackTrace();
			throw new RuntimeException();
		}
		ArrayList<XMLConfigData> xmlConfigList = new ArrayList<XMLConfigData>();
		// The document's children include the root element and any prolog nodes such as comments,
		// so only an element named plist is descended into; a stream with another root element
		// yields an empty list.
		NodeList childs = doc.getChildNodes();
		for (int plistIndex = 0; plistIndex < childs.getLength(); plistIndex++) {
			Node plistNode = childs.item(plistIndex);
			if (plistNode.getNodeType() == Node.ELEMENT_NODE
					&& XMLTagUtil.tag_plist
							.equals(((Element) plistNode).getTagName())) {
				NodeList plistChilds = plistNode.getChildNodes();
				for (int plistParamIndex = 0; plistParamIndex < plistChilds
						.getLength(); plistParamIndex++) {
					Node plistParamNode = plistChilds.item(plistParamIndex);
					if (plistParamNode.getNodeType() == Node.ELEMENT_NODE
							&& XMLTagUtil.tag_dict
									.equals(((Element) plistParamNode)
											.getNodeName())) {
						NodeList dict_1_Childs = plistParamNode.getChildNodes();
						for (int dict_1_ParamIndex = 0; dict_1_ParamIndex < dict_1_Childs
								.getLength(); dict_1_ParamIndex++) {
							Node dict_1_ParamNode = dict_1_Childs
									.item(dict_1_ParamIndex);
							if (dict_1_ParamNode.getNodeType() == Node.ELEMENT_NODE
									&& XMLTagUtil.tag_array
											.equals(((Element) dict_1_ParamNode)
													.getNodeName())) {
								NodeList arrayChilds = dict_1_ParamNode
										.getChildNodes();
								for (int arrayParamIndex = 0; arrayParamIndex < arrayChilds
										.getLength(); arrayParamIndex++) {
									// An XMLConfigData is built for every array child but added to
									// the result only when that child is a dict element; a dict
									// with none of the three keys still adds an entry on which no
									// setter was called.
									XMLConfigData xmlConf = new XMLConfigData();
									Node arrayParamNode = arrayChilds
											.item(arrayParamIndex);
									if (arrayParamNode.getNodeType() == Node.ELEMENT_NODE
											&& XMLTagUtil.tag_dict
													.equals(((Element) arrayParamNode)
															.getNodeName())) {
										NodeList dict_2_Childs = arrayParamNode
												.getChildNodes();

										// dict_2_ParamIndex is shared with the three inner scans
										// below. Each scan moves it forward to the value element
										// it consumes, so the outer increment resumes just after
										// that value and never reads the value as a key. If no
										// value element follows, the index reaches the end and
										// this dict's scan stops.
										for (int dict_2_ParamIndex = 0; dict_2_ParamIndex < dict_2_Childs
												.getLength(); dict_2_ParamIndex++) {
											Node dict_2_ParamNode = dict_2_Childs
													.item(dict_2_ParamIndex);

											if (dict_2_ParamNode.getNodeType() == Node.ELEMENT_NODE) {
												// last element node visited, also after the inner scans below
												Element element = (Element) dict_2_ParamNode;

												if (XMLTagUtil.tag_key
														.equals(element
																.getNodeName())
														&& XMLTagUtil.val_Icon
																.equals(element
																		.getFirstChild()
																		.getNodeValue())) {
													// The scan starts at the key itself, which is not a
													// data element, so it stops at the nearest following
													// data element, even if other keys lie in between.
													for (; dict_2_ParamIndex < dict_2_Childs
															.getLength(); dict_2_ParamIndex++) {
														dict_2_ParamNode = dict_2_Childs
																.item(dict_2_ParamIndex);
														if (dict_2_ParamNode
																.getNodeType() == Node.ELEMENT_NODE) {
															element = (Element) dict_2_ParamNode;
															if (XMLTagUtil.tag_data
																	.equals(element
																			.getNodeName())) {
																String data = element
																		.getFirstChild()
																		.getNodeValue();
																// Line breaks and tabs used to lay out the encoded
																// text are removed before the NO_WRAP decode, so
																// "ab\r\n\tcd" becomes "abcd"; Base64.decode throws
																// IllegalArgumentException on text it cannot decode.
																data = data.replaceAll(
																		"\n", "");
																data = data.replaceAll(
																		"\r", "");
																data = data.replaceAll(
																		"\t", "");
																byte[] results = Base64
																		.decode(data,
																				Base64.NO_WRAP);
																xmlConf.setIconData(results);
																break;
															}
														}
													}
												}
												// After an Icon scan that found its value, element
												// and dict_2_ParamNode both point at the consumed
												// data element, so the Label and URL tests fail on
												// that pass and those keys are handled on later
												// passes.
												if (XMLTagUtil.tag_key
														.equals(element
																.getNodeName())
														&& XMLTagUtil.val_Label
																.equals(element
																		.getFirstChild()
																		.getNodeValue())) {
													for (; dict_2_ParamIndex < dict_2_Childs
															.getLength(); dict_2_ParamIndex++) {
														dict_2_ParamNode = dict_2_Childs
																.item(dict_2_ParamIndex);
														if (dict_2_ParamNode
																.getNodeType() == Node.ELEMENT_NODE) {
															element = (Element) dict_2_ParamNode;
															if (XMLTagUtil.tag_string
																	.equals(element
																			.getNodeName())) {
																// The value is the first child text of the first
																// string element after the key, taken as is with no
																// whitespace removed.
																xmlConf.setIconName(element
																		.getFirstChild()
																		.getNodeValue());
																break;
															}
														}
													}
												}
												if (XMLTagUtil.tag_key
														.equals(dict_2_ParamNode
																.getNodeName())
														&& XMLTagUtil.val_URL
																.equals(dict_2_ParamNode
																		.getFirstChild()
																		.getNodeValue())) {
													for (; dict_2_ParamIndex < dict_2_Childs
															.getLength(); dict_2_ParamIndex++) {
														dict_2_ParamNode = dict_2_Childs
																.item(dict_2_ParamIndex);
														if (dict_2_ParamNode
																.getNodeType() == Node.ELEMENT_NODE) {
															element = (Element) dict_2_ParamNode;
															if (XMLTagUtil.tag_string
																	.equals(element
																			.getNodeName())) {
																xmlConf.setIconUrl(element
																		.getFirstChild()
																		.getNodeValue());
																break;
															}
														}
													}
												}
											}
										}
										xmlConfigList.add(xmlConf);
									}
								}
							}
						}
					}
				}
			}
		}
		// An empty list means no plist, dict, array or inner dict was found at the expected depth.
		return xmlConfigList;
	}
}
