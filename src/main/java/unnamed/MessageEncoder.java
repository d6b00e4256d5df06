/*
 * Encodes an McapRequest into a WBXML-style binary document. encode builds the body in output by
 * opening tags, writing attributes and text, and collecting literal names in a string table. It
 * then writes the header into a second buffer and appends the body. Tags opened with content must
 * each be closed by writeEnd, in nested order. The instance fields hold per-call state that the
 * finally block resets, so two encode calls on one instance must not overlap.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class MessageEncoder {

	private ByteArrayOutputStream output;
	/**
	 * Literal names, each ended by '\0'; a name is referenced by its character offset into this
	 * buffer.
	 */
	private StringBuffer stringTable;
	/**
	 * Tag last opened; flushText reads its code to choose number or string content, and writeEnd
	 * clears it.
	 */
	private FieldSpec currentToken;
	/**
	 * Page the output is on, starting at 0 for each call; writeTag emits a switch when a tag's
	 * page differs.
	 */
	private byte codePage;
	private StringBuffer pendingText;

	public MessageEncoder() {

	}

	/**
	 * Returns null for a null request; otherwise MCAP_Message and Request are opened with content,
	 * and the two writeEnd calls close them.
	 */
	public byte[] encode(McapRequest req) {
		try {
			if (req == null) {
				return null;
			}

			output = new ByteArrayOutputStream();

			Hashtable attribs = new Hashtable();
			attribs.put("version", "1.1");

			writeTag("MCAP_Message", attribs, true);
			attribs.clear();

			if (req.version != null) {
				// The version is sent with a suffix, so 2.3 becomes 2.3/J2ME.
				attribs.put("version", req.version + "/J2ME");
			}

			attribs.put("name", req.name);
			writeTag("Request", attribs, true);

			writeSessionInfo(req);

			if (req.deviceInfo != null) {
				if (req.deviceInfo.deviceModel != null) {
					attribs.clear();

					// Width and height are sent only when non-zero, so DeviceModel carries zero to
					// two attributes.
					if (req.deviceInfo.screenWidth != 0) {
						attribs.put("width", Integer.toString(req.deviceInfo.screenWidth));
					}

					if (req.deviceInfo.screenHeight != 0) {
						attribs.put("height", Integer.toString(req.deviceInfo.screenHeight));
					}

					writeElement("DeviceModel", attribs, true, req.deviceInfo.deviceModel, true);
				}

				if (req.deviceInfo.heapSize > 0) {
					writeElement("Heap", null, true, Integer.toString(req.deviceInfo.heapSize), true);
				}

				if (req.deviceInfo.language != null) {
					writeElement("Language", null, true, req.deviceInfo.language, true);
				}

				if (req.deviceInfo.codes != null) {
					Vector items = req.deviceInfo.codes;
					int jsrCount = items.size();
					for (int i=0;i<jsrCount;i++) {
						writeElement("JSR", null, true,
								Integer.toString(((Integer) items.elementAt(i)).intValue()), true);
					}
				}

				if (req.deviceInfo.touch) {
					writeElement("touch", null, true, "T", true);
				}

				// INI_Version is written only when device info is present.
				if (req.iniVersion != null) {
					writeElement("INI_Version", null, true, req.iniVersion, true);
				}
			}


			attribs.clear();
			attribs = null;

			writeEnd();
			writeEnd();

			// let's write the header now
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			// The header comes last in the code, because the string table it holds is complete
			// only after every literal name in the body has been recorded.
			writeHeader(out);

			out.write(output.toByteArray(), 0, output.toByteArray().length);

			byte[] xmlData = out.toByteArray();
			try {
				out.close();
			} catch (IOException e) {

			}

			attribs = null;
			return xmlData;
		} finally {
			if (output != null) {
				try {
					output.close();

				} catch (IOException ioe) {}

				output = null;
			}

			codePage = 0;
			currentToken = null;

			pendingText = null;
			stringTable = null;

			System.gc();
		}
	}

	private void writeTag(String name, Hashtable attribs, boolean hasChildren) {
		currentToken = new FieldSpec(name);

		// A TagTable entry supplies code and page; without one, the code set by the FieldSpec
		// constructor is kept.
		FieldSpec node = TagTable.findTokenByName(name);
		if (node != null) {
			currentToken.code = node.code;
			currentToken.codePage = node.codePage;
		}

		byte tagToken = currentToken.code;
		boolean hasAttribs = (attribs != null && attribs.size() > 0);

		// A negative code is sent as a literal tag whose name goes in the string table.
		if (tagToken < 0) {
			writeStringReference(currentToken.name, hasAttribs, hasChildren);
		} else {

			// 0x40 marks content, 0x80 marks attributes
			if (hasChildren) {
				// A tag coded 5 with both content and attributes is written as 0xC5.
				tagToken |= 0x40;
			}

			if (hasAttribs) {
				tagToken |= 0x80;
			}

			if (hasChildren && hasAttribs) {
				tagToken |= 0xc0;
			}

			// switch the code page when the tag lives on another one
			if (codePage != currentToken.codePage) {
				codePage = currentToken.codePage;
				output.write(0);
				output.write(codePage);
			}

			writeByte(tagToken);
		}

		if (hasAttribs) {
			writeAttributes(attribs);
		}
	}

	/**
	 * Byte 1 closes the innermost tag opened with content.
	 */
	private void writeEnd() {

		currentToken = null;
		writeByte(1);
	}

	/**
	 * Writes a literal tag: a byte built on 4 with flag bits for attributes and content, then the
	 * name's table offset as a multi-byte integer.
	 */
	private void writeStringReference(String name, boolean hasAttribs, boolean hasContent) {

		int index = stringIndex(name);
		byte tagByte = 4;

		if (hasAttribs) {
			tagByte |= 0x84;
		}


		if (hasContent) {
			tagByte |= 0x44;
		}


		writeByte(tagByte);
		writeMultiByte(index);
	}

	/**
	 * Reuses an offset when the name is found followed by '\0'; otherwise appends it. With table
	 * "id\0", adding "Menu" returns 3.
	 */
	private int stringIndex(String name) {
		if (stringTable != null) {
			int index = stringTable.toString().indexOf(name);
			if (index >= 0 && stringTable.charAt(index + name.length()) == '\0') {
				return index;
			}
		}

		if (stringTable == null) {
			stringTable = new StringBuffer();
		}

		int newIndex = stringTable.length();
		stringTable.append(name);
		stringTable.append('\0');
		return newIndex;
	}

	/**
	 * Attributes go in the Hashtable's enumeration order, not necessarily insertion order; byte 1
	 * ends the list.
	 */
	private void writeAttributes(Hashtable attribs) {
		Enumeration names = attribs.keys();
		while (names.hasMoreElements()) {
			String name = (String) names.nextElement();
			String value = encodeAttribute(name, (String) attribs.get(name));

			if (value != null) {
				writeStringValue(value);
			}
		}

		writeByte(1);
	}

	/**
	 * Writes the attribute's start bytes and returns what is still to be written as a string, or
	 * null when nothing is. An exact fixed-value match gives one byte. A name-only entry plus a
	 * matching command value gives two. Otherwise the entry with the longest fixed value that is a
	 * proper prefix is used and the rest returned. Failing all of these, the name is written as a
	 * literal and the whole value returned.
	 */
	private String encodeAttribute(String name, String value) {

		boolean foundMatch = false;
		int foundIndex = 0;
		int matchLength = 0;

		FieldSpec[] namedAttribs = TagTable.attributeTags;
		FieldSpec[] namedValues = TagTable.commandTags;

		for (int i=0; i<namedAttribs.length; i++) {
			if (name.equals(namedAttribs[i].name)) {

				if (namedAttribs[i].value == null) {
					if (value == null) {
						writeByte(namedAttribs[i].code);
						return null;
					}

					for (int j=0; j<namedValues.length; j++) {
						if (value.equals(namedValues[j].value)) {

							writeByte(namedAttribs[i].code);
							writeByte(namedValues[j].code);

							return null;
						}
					}

					// Only the first name-only entry is kept as a fallback; its code is then
					// written with the whole value, since matchLength stays 0.
					if (!foundMatch) {
						foundMatch = true;
						foundIndex = i;
					}

				} else if (value != null) {

					if (value.equals(namedAttribs[i].value)) {
						writeByte(namedAttribs[i].code);
						return null;
					}

					String staticText = namedAttribs[i].value;
					if (staticText.length() < value.length() &&
							matchLength < staticText.length() &&
							value.startsWith(staticText)) {

						foundMatch = true;
						foundIndex = i;
						matchLength = staticText.length();
					}
				}
			}
		}

		if (foundMatch) {
			writeByte(namedAttribs[foundIndex].code);
			return value.substring(matchLength);
		}

		int index = stringIndex(name);
		writeByte(4);
		writeMultiByte(index);

		return value;
	}

	/**
	 * Whitespace-only text writes nothing; other text is trimmed before writing.
	 */
	private void flushText() {
		if (pendingText == null || pendingText.length() == 0 ||
				pendingText.toString().trim().length() == 0) {
			pendingText = null;
			return;
		}

		String text = pendingText.toString().trim();
		pendingText = null;

		// 3: inline string, 1: number, 4: opaque data
		int type = 3;
		// Content of tags with code 9, 40 or 42 is sent as a number.
		if (currentToken != null) {

			switch (currentToken.code) {
			case 9:
			case 40:
			case 42:
				type = 1;
				break;

			}
		}


		switch (type) {
		case 3:
			writeStringValue(text);
			break;

		case 1:
			writeNumber(text);
			break;

		case 4:
			writeByte(195);
			writeMultiByte(text.length());
			writeBytes(text.getBytes(), 0, text.length());
		}
	}

	private void writeHeader(ByteArrayOutputStream out) {
		// version, public identifier and charset (106 = UTF-8)
		writeByteTo(1, out);
		writeMultiByteTo(1, out);
		writeMultiByteTo(106, out);

		// The table length precedes the table, or 0 when no literal was recorded; each char is
		// cast to a single byte.
		if (stringTable != null) {
			int tableLength = stringTable.length();
			writeMultiByteTo(tableLength, out);

			for (int i=0; i<tableLength; i++) {
				writeByteTo((byte) stringTable.charAt(i), out);
			}
		} else {
			writeMultiByteTo(0, out);
		}
	}

	private void writeByte(int val) {
		output.write(val);
	}

	private void writeByteTo(int val, ByteArrayOutputStream out) {
		out.write(val);
	}

	private void writeMultiByte(int val) {
		writeMultiByteTo(val, output);
	}

	// writes the value in 7-bit groups, high bit set on all but the last
	private void writeMultiByteTo(int val, ByteArrayOutputStream out) {
		byte[] vals = new byte[5];
		vals[4] = (byte) (val & 0x7f);

		val >>= 7;
		int count = 3;

		while (val > 0 && count >= 0) {
			vals[count] = (byte) (0x80 | (val & 0x7f));
			val >>= 7;
			count--;
		}

		for (int i=count + 1; i<vals.length; i++) {
			out.write(vals[i]);
		}
	}

	/**
	 * One character is written as token 2 plus its code as a multi-byte integer. Longer strings
	 * are written as token 3, UTF-8 bytes and a 0 terminator, falling back to the platform
	 * encoding.
	 */
	private void writeStringValue(String s) {
		if (s.length() == 1) {
			writeByte(2);
			writeMultiByte(s.charAt(0));
		} else {
			output.write(3);

			byte[] bytes;
			try {
				bytes = s.getBytes("UTF-8");
			} catch (Exception ignore) {
				bytes = s.getBytes();
			}

			output.write(bytes, 0, bytes.length);
			output.write(0);
		}
	}

	private void writeBytes(byte[] bytes, int pos, int len) {
		output.write(bytes, pos, len);
	}

	/**
	 * Writes token 195, a byte count, then the value big-endian without leading zero bytes: 1000
	 * gives 195, 2, 0x03, 0xE8. Non-numeric text throws.
	 */
	private void writeNumber(String numStr) {
		byte[] bytes = new byte[4];

		long val = Long.parseLong(numStr);

		int count = 3;

		while (val > 0 && count >= 0) {
			bytes[count] = (byte) (val & 0x000000FF);
			val >>=8;

			count--;
		}

		//next pos is always the start of the bytes
		int start = count + 1;
		output.write(195);
		writeMultiByte(4 - start);
		writeBytes(bytes, start, 4 - start);
	}

	/**
	 * Each param becomes a Menu tag with an optional id; it gets content when it has a value or
	 * either flag, and only then is closed.
	 */
	private void writeSessionInfo(McapRequest req) {
		if (req.sessionId != null) {
			writeElement("SessionId", null, true, req.sessionId, true);
		}

		if (req.uniqueId != null) {
			writeElement("Unique_ID", null, true, req.uniqueId, true);
		}

		Vector params = req.params;
		if (params != null) {
			Hashtable attribs = new Hashtable();

			for (int i=0; i<params.size(); i++) {
				Attributes menu = (Attributes) params.elementAt(i);
				attribs.clear();

				if (menu.name != null) {
					attribs.put("id", menu.name);
				}

				if (menu.value == null) {
					// Without value or flags the Menu has no content bit and so needs no END byte.
					writeTag("Menu", attribs, (menu.decrypt || menu.saveAcrossSessions));
				} else {

					writeTag("Menu", attribs, true);
					if (pendingText == null) {
						pendingText = new StringBuffer();
					}

					pendingText.append(menu.value);
					flushText();
				}

				if (menu.decrypt) {
					writeElement("Decrypt", null, true, "T", true);
				}

				if (menu.saveAcrossSessions) {
					writeElement("SaveAcrossSessions", null, true, "T", true);
				}


				// Closes the Menu opened above, when it was opened with content.
				if (menu.value != null || menu.decrypt || menu.saveAcrossSessions)
					writeEnd();
			}
		}
	}

	/**
	 * Writes value as text unless it is null or the string "null"; every caller here passes true
	 * for both flags.
	 */
	private void writeElement(String name, Hashtable attribs, boolean hasContent, String value, boolean empty) {
		writeTag(name, attribs, hasContent);

		if (value != null && !value.equals("null")) {
			if (pendingText == null) {
				pendingText = new StringBuffer();
			}

			pendingText.append(value);
			flushText();
		}

		if (empty) {
			writeEnd();
		}

	}
}
