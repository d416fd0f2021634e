/*
 * Checks the library's data helpers against fixed inputs. Json reads dotted paths only while
 * Json.delimiter is set, and can turn a "null" string or a missing key into empty text. Xml reads
 * elements, attributes and typed values, falling back to defaults. An entity naming a local file
 * must not bring that file's text into a value. Result and Serializer round-trip objects through
 * text and give null for what they cannot read. Json.delimiter is static, so the test that sets it
 * restores null in a finally block.
 */
package com.galneno.controls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.eclipsesource.json.JsonObject;
import com.galneno.controls.objects.Json;
import com.galneno.controls.objects.Result;
import com.galneno.controls.objects.Xml;
import com.galneno.controls.statics.Application;
import com.galneno.controls.statics.LocalFiles;
import com.galneno.controls.statics.Serializer;
import com.galneno.controls.statics.Strings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.w3c.dom.Element;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/** Json and Xml read documents; Result and Serializer keep objects as text. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DataTest {

    @Test
    public void jsonReadsPathsAndTurnsNullsAndMissingKeysIntoEmpty() {
        JsonObject doc = Json.ParseAsObject("{\"user\":{\"name\":\"Ann\",\"age\":\"31\",\"note\":\"null\"},\"count\":5}");
        // The dotted paths below resolve only while the delimiter is the dot; it is reset in
        // finally so that later tests see the default.
        Json.delimiter = Json.DELIMITER_DOT;
        try {
            assertEquals("Ann", Json.asString(doc, "user.name"));
            assertEquals(31, Json.asInt(doc, "user.age"));
            assertEquals("5", Json.asForceString(doc, "count"));
            // With the third argument false, the literal text "null" comes back as null; with it
            // true, both that value and the absent key below come back as "".
            assertNull(Json.asString(doc, "user.note", false, false));
            assertEquals("", Json.asString(doc, "user.note", true, false));
            assertEquals("", Json.asString(doc, "user.missing", true, false));
        } finally {
            Json.delimiter = null;
        }
        // After the reset, "user.name" is looked up as a single key, which the document lacks, so
        // the result is null.
        assertNull(Json.asString(doc, "user.name", false, false));
    }

    @Test
    public void xmlReadsElementsValuesAndAttributes() throws Exception {
        Element root = Xml.parse("<r><item id=\"7\"><name>A</name><price>2.5</price><on>1</on></item><item id=\"8\"><name>B</name></item></r>");
        Element[] items = Xml.getElements(root, "item");

        assertEquals(2, items.length);
        assertEquals("8", Xml.getAttribute(items[1], "id"));
        assertEquals("B", Xml.getString(items[1], "name"));
        assertEquals(2.5, Xml.getDouble(items[0], "price"), 0);
        assertTrue(Xml.getBoolean(items[0], "on"));
        // Item 8 has no price element, so getInt returns the supplied default of -1 instead of
        // failing.
        assertEquals(-1, Xml.getInt(items[1], "price", -1));
        assertEquals("", Xml.getString(items[1], "price", false, true));
    }

    @Test
    public void xmlDoesNotLoadExternalEntities() {
        LocalFiles.Initialize();
        File secret = new File(LocalFiles.CacheDirectory, "secret.txt");
        LocalFiles.WriteStringToFile(secret, "secret");
        String text;
        try {
            // Either outcome passes: a rejected DOCTYPE leaves text null, and a document that does
            // parse must not carry the file's contents into the value of a.
            text = Xml.getValue(Xml.parse("<!DOCTYPE r [<!ENTITY x SYSTEM \"" + secret.toURI() + "\">]><r><a>&x;</a></r>"), "a");
        } catch (Exception rejected) {
            text = null;
        }
        assertFalse(Strings.NullToEmpty(text).contains("secret"));
    }

    @Test
    public void resultKeepsTheSerializedObject() {
        ArrayList<String> list = new ArrayList<>(Arrays.asList("a", "b"));
        // The fourth argument is the list; GetObjectSerialized gives its text form, which
        // StringToObject must turn back into an equal list.
        Result result = new Result(null).SetData("id", "message", "E1", list, true);

        assertEquals(list, Serializer.StringToObject(result.GetObjectSerialized()));
    }

    @Test
    public void serializerGivesNullForWhatItCannotHandle() {
        assertNull(Serializer.ObjectToString(new Object()));
        assertNull(Serializer.StringToObject("not serialized"));
        assertNull(Serializer.StringToObject(""));
    }
}
