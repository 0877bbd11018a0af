package com.pelnoza.mediaapp.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.util.Xml;

import java.io.ByteArrayInputStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.w3c.dom.Element;
import org.xmlpull.v1.XmlSerializer;

@RunWith(RobolectricTestRunner.class)
public class XMLTagDOMTest {

    @Test
    public void parsesAgainAndLeavesOutWhatItsFlagsExclude() throws Exception {
        Element node = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(
                "<article>new<title>memo</title><icon>AA==</icon></article>".getBytes(StandardCharsets.UTF_8))).getDocumentElement();
        Article article = new Article(new ClassFactory(), "article", null);
        article.parse(node);
        article.parse(node);
        assertEquals("new", article.getData());
        assertEquals("memo", article.getData(Article.TITLE));
        // A tag without attributes.
        assertEquals("", article.getAttr("id"));
        assertNull(article.getAttribute("id"));

        article.mXMLTagOutptFlg = new HashMap<String, Boolean>();
        article.mXMLTagOutptFlg.put(Article.ICON, false);
        XMLTagDOM title = new XMLTagDOM(new ClassFactory(), "title", new String[] { "lang" });
        title.setData("memo");
        title.setAttribute("lang", "ja");
        title.mXMLAttrOutptFlg = new HashMap<String, Boolean>();
        title.mXMLAttrOutptFlg.put("lang", false);
        StringWriter out = new StringWriter();
        XmlSerializer serializer = Xml.newSerializer();
        serializer.setOutput(out);
        article.generateXML(serializer);
        title.generateXML(serializer);
        serializer.flush();
        assertEquals("<article>new<title>memo</title></article><title>memo</title>", out.toString());
    }
}
