/*
 * Builds the error raised when the Lua parser meets a token it cannot accept, with a readable
 * message listing what was found and what was expected. The three-argument constructor passes its
 * arguments to initialise, which walks the token chain after currentToken and renders each
 * expected sequence through tokenImage. add_escapes makes token text printable inside that
 * message.
 */
package com.tapsdk.tapad.group.lua.vm2.parser;

import com.tapsdk.tapad.StringConcatUtil;

import org.luaj.vm2.parser.Token;

public class ParseException extends Exception {
	private static final long serialVersionUID = 1L;
	public Token currentToken;
	public int[][] expectedTokenSequences;
	public String[] tokenImage;
	protected String eol = System.getProperty("line.separator", "\n");

	public ParseException() {
	}

	public ParseException(String message) {
		super(message);
	}

	public ParseException(Token currentTokenVal, int[][] expectedTokenSequencesVal, String[] tokenImageVal) {
		super(initialise(currentTokenVal, expectedTokenSequencesVal, tokenImageVal));
		this.currentToken = currentTokenVal;
		this.expectedTokenSequences = expectedTokenSequencesVal;
		this.tokenImage = tokenImageVal;
	}

	public static String add_escapes(String str) {
		StringBuffer retval = new StringBuffer();
		for (int i = 0; i < str.length(); i++) {
			switch (str.charAt(i)) {
			case 0:
				break;
			case '\b':
				retval.append("\\b");
				break;
			case '\t':
				retval.append("\\t");
				break;
			case '\n':
				retval.append("\\n");
				break;
			case '\f':
				retval.append("\\f");
				break;
			case '\r':
				retval.append("\\r");
				break;
			case '\"':
				retval.append("\\\"");
				break;
			case '\'':
				retval.append("\\\'");
				break;
			case '\\':
				retval.append("\\\\");
				break;
			default:
				char ch;
		        if ((ch = str.charAt(i)) < 0x20 || ch > 0x7e) {
		           String s = "0000" + Integer.toString(ch, 16);
		           retval.append("\\u" + s.substring(s.length() - 4, s.length()));
		        } else {
		           retval.append(ch);
		        }
				break;
			}
		}
		return retval.toString();
	}

	/**
	 * The expected list puts each sequence's token images on its own indented line, with "..."
	 * added when the sequence's last kind is not 0. maxSize, the longest sequence, caps how many
	 * tokens after currentTokenVal are echoed in the "Encountered" part. The reported line and
	 * column come from currentTokenVal.next.
	 */
	private static String initialise(Token currentTokenVal, int[][] expectedTokenSequencesVal, String[] tokenImageVal) {
		String eol = System.getProperty("line.separator", "\n");
		StringBuffer expected = new StringBuffer();
		int maxSize = 0;
		for (int i = 0; i < expectedTokenSequencesVal.length; i++) {
			if (maxSize < expectedTokenSequencesVal[i].length) {
				maxSize = expectedTokenSequencesVal[i].length;
			}
			for (int j = 0; j < expectedTokenSequencesVal[i].length; j++) {
				expected.append(tokenImageVal[expectedTokenSequencesVal[i][j]]).append(' ');
			}
			if (expectedTokenSequencesVal[i][(expectedTokenSequencesVal[i].length - 1)] != 0) {
				expected.append("...");
			}
			expected.append(eol).append("    ");
		}
		String retval = "Encountered \"";
		Token tok = currentTokenVal.next;
		for (int i = 0; i < maxSize; i++) {
			if (i != 0) {
				retval = StringConcatUtil.concat(retval, " ");
			}
			// A kind-0 token ends the echo early, and only its image is printed.
			if (tok.kind == 0) {
				retval = retval + tokenImageVal[0];
				break;
			}
			retval = retval + " " + tokenImageVal[tok.kind];
			retval = StringConcatUtil.concat(retval, " \"");
			retval = retval + add_escapes(tok.image);
			retval = StringConcatUtil.concat(retval, " \"");
			tok = tok.next;
		}
		retval += "\" at line " + currentTokenVal.next.beginLine + ", column " + currentTokenVal.next.beginColumn;
		retval = retval + "." + eol;
		// A single expected sequence reads "Was expecting:", and several read "Was expecting one
		// of:".
		if (expectedTokenSequencesVal.length == 1) {
			retval = retval + "Was expecting:" + eol + "    ";
		} else {
			retval = retval + "Was expecting one of:" + eol + "    ";
		}
		retval += expected.toString();
		return retval;
	}
}
