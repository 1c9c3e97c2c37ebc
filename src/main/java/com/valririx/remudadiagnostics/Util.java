/*
 * Static helpers for an Android app: hex text to and from bytes, hex dumps, colour blending,
 * scaling raw 0-255 byte parameters to display values, MatrixCursor rows for list adapters, key
 * strings for sets and songs, and a centered toast. Each method stands alone, sharing only the hex
 * digit table and the key-cleaning pattern, so no call order is needed.
 */
package com.valririx.remudadiagnostics;

import android.app.Activity;
import android.database.MatrixCursor;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.StringTokenizer;

public class Util {
	private final static char[] hexArray = "0123456789ABCDEF".toCharArray();
	
	/**
	 * Regex alternation used by the key builders to strip "(", "[", ",", "_" and the lowercase
	 * substrings "song" and "set" from names.
	 */
	private final static String badKeyChars = "\\(|\\[|,|song|set|_";
	
	public static int paramDiff(int param1, int param2)
	{
		// Compares only the low bytes, so -1 counts as 255; for example 10 and 13 give 9.
		return (int) Math.pow(Math.abs((param1 & 0xff) - (param2 & 0xff)), 2);
	}

	public static int lerpRGB(int rgb1, int rgb2, int ratio)
	{
		// Ratio 0 yields rgb1 and 255 yields rgb2; alpha is dropped because Color.rgb builds an
		// opaque colour.
		if (ratio >= 255) ratio = 255; //clipping
		int r = lerpByte(Color.red(rgb1),Color.red(rgb2),ratio);
		int g = lerpByte(Color.green(rgb1),Color.green(rgb2),ratio);
		int b = lerpByte(Color.blue(rgb1),Color.blue(rgb2),ratio);
		return Color.rgb(r, g, b);
	}
	
	public static int lerpByte(int byte1, int byte2, int ratio) //ratio assumed to be 0-255
	{
		// Weights byte2 by ratio/255 and byte1 by the rest, then truncates; for example byte1 0,
		// byte2 200 and ratio 128 give 100.
		return (int) (ratio / 255.0f * byte2 + (255.0 - ratio) / 255.0 * byte1);
	}
	
	public static String bytesToHex(byte[] bytes, int start, int size) {
	    char[] hexChars = new char[size * 2];
		
	    for ( int i = start, j = 0; i < bytes.length && i < (start + size); i++, j++ ) {
	    	int v = bytes[i] & 0xFF;
	        hexChars[j * 2] = hexArray[v >>> 4];
	        hexChars[j * 2 + 1] = hexArray[v & 0x0F];
	    }
	    return new String(hexChars);
	}
	
	public static byte[] hexToBytes(String in) {
		// An odd trailing character is ignored, a non-hex pair throws NumberFormatException, and
		// "FF" becomes byte -1 through the cast.
		byte[] result = new byte[in.length()/2];
		
		for (int i = 0; i < result.length; i++) {
			String hex = in.substring((i*2),(i*2)+2);
			result[i] = (byte)Integer.parseInt(hex, 16);
		}
		return result;		
	}
	
	public static String hexDump(byte[] bytes, int start, int size) {
		char[] hexChars = new char[size * 3];
		String decoded = " - ";
		
	    for ( int i = start, j = 0; i < bytes.length && i < (start + size); i++, j++ ) {
	    	int v = bytes[i] & 0xFF;
	        hexChars[j * 3] = hexArray[v >>> 4];
	        hexChars[j * 3 + 1] = hexArray[v & 0x0F];
	        hexChars[j * 3 + 2] = ' ';
	        
	        // Only 0x20 through 'z' are shown as text; anything else, including '{' and above,
	        // becomes '.'.
	        if (v >= 0x20 && v <= 0x7a) {
		        decoded = decoded.concat(String.format("%c", v));
	        } else {
	        	decoded = decoded.concat(".");
	        }
	    }
	    return new String(hexChars) + decoded;
	}
	
	public static String[] arrayToStrings(ArrayList<String> array) {
		String[] result = new String[array.size()];
		
		for (int i = 0; i < result.length; i++) {
			result[i] = array.get(i);
		}
		return result;
	}
	
	public static ArrayList<String> stringsToArray(String[] strings) {
		ArrayList<String> result = new ArrayList<String>();
		
		if (null != strings) {
			for (int i = 0; i < strings.length; i++) {
				result.add(strings[i]);
			}
		}
		return result;
	}
	
	public static ArrayList<String> getDefaultSeekbarParamFormat() {
		ArrayList<String> result = new ArrayList<String>();
		result.add("%.1f");
		result.add("10");
		result.add("0");
		return result;
	}
	
	public static MatrixCursor getSimpleMatrixCursor(String[] choices) {
		String[] columns = new String[] { "_id", "name" };
		MatrixCursor matrixCursor= new MatrixCursor(columns);
		
		// Add a row for each choice
		Integer rowId = 0;
		for (int i = 0; i < choices.length; i++) {
			rowId = i; // generate a unique _ID for the cursor
			String name = choices[i];
			matrixCursor.addRow(new Object[] { rowId, name });
		}
		
		return matrixCursor;
	}
	
	public static MatrixCursor getSimpleMatrixCursor(ArrayList<String> choices, int currentChoice) {
		String[] columns = new String[] { "_id", "name" };
		MatrixCursor matrixCursor= new MatrixCursor(columns);
		
		// Add a row for each choice, marking the current one
		Integer rowId = 0;
		for (int i = 0; i < choices.size(); i++) {
			rowId = i; // generate a unique _ID for the cursor
			String name = choices.get(i);
			// Appends " <" to the row whose index equals currentChoice; an out-of-range value
			// marks no row.
			if (rowId == currentChoice) {
				name = name.concat(" <");
			}
			matrixCursor.addRow(new Object[] { rowId, name });
		}
		
		return matrixCursor;
	}
	
	public static MatrixCursor getNameValueMatrixCursor(ArrayList<String> choices, ArrayList<String> values) {
		String[] columns = new String[] { "_id", "name", "value" };
		MatrixCursor matrixCursor= new MatrixCursor(columns);
		
		Integer rowId = 0;
		for (int i = 0; i < choices.size(); i++) {
			rowId = i; // generate a unique _ID for the cursor
			String name = choices.get(i);
			// values must hold at least as many entries as choices, or get throws.
			String value = values.get(i);
			matrixCursor.addRow(new Object[] { rowId, name, value });
		}
		
		return matrixCursor;
	}
	
	public static MatrixCursor getNameValueIdMatrixCursor(ArrayList<String> choices, ArrayList<String> values, ArrayList<Integer> ids) {
		String[] columns = new String[] { "_id", "name", "value" };
		MatrixCursor matrixCursor= new MatrixCursor(columns);
		
		Integer rowId = 0;
		for (int i = 0; i < choices.size(); i++) {
			String name = choices.get(i);
			// With null values the name doubles as the value, and with null ids the index becomes
			// _id.
			String value = null != values ? values.get(i) : name;
			rowId = null != ids ? ids.get(i) : i;
			matrixCursor.addRow(new Object[] { rowId, name, value });
		}
		
		return matrixCursor;
	}
		
	public static String getUiValueString(byte value, String format_info) 
	{
		// format_info is a comma delimited string of
		//   uimin,uimax,format e.g. "0,100.0,%.1f"
		StringTokenizer st = new StringTokenizer(format_info, ",");
		
		float uimin = Float.parseFloat(st.nextToken());
		float uimax = Float.parseFloat(st.nextToken());
		String format = st.nextToken();

		// Maps 0-255 linearly onto uimin..uimax; for example byte 0x80 with "0,100.0,%.1f" gives
		// 50.196, printed "50.2".
		float uival = (value & 0xff) * ((uimax - uimin) / 255.0f) + uimin;
		return String.format(format, uival);
	}
	
	public static int ampToUi(byte raw) {
		// Rounds 0-255 onto 0-90; raw 255 gives 90 and 128 gives 45.
		return (int)(Math.floor((((raw & 0xff) * 90.0) / 255.0) + 0.5));
	}
	
	public static byte uiToAmp(int ui) {
		// Inverse of ampToUi with rounding; 45 gives 128, which the byte cast stores as -128, and
		// ampToUi maps that back to 45.
		return (byte)(Math.floor(((ui * 255.0) / 90.0) + 0.5));
	}
	
	public static String getSetKey(String set_name) {
		// Matching is case-sensitive; for example "My_set" loses "_" and "set", giving "set_My_".
		return String.format("set_%s_", set_name.replaceAll(badKeyChars, ""));
	}
	
	public static String getSongKey(String set_name, String song_name) {
		// Song keys extend the set key, so "Live" and "Song 1" give "set_Live_song_Song 1", with
		// "Song" kept because only lowercase "song" is removed.
		return String.format("%ssong_%s", getSetKey(set_name), song_name.replaceAll(badKeyChars, ""));
	}
	
	public static void Toaster(Activity ctx, String message) {
		// Uses the application context and a long duration, and the toast is centered on screen.
		Toast myToast = Toast.makeText(ctx.getApplicationContext(), message, Toast.LENGTH_LONG);
		myToast.setGravity(Gravity.CENTER, 0, 0);
        myToast.show();
	}
	
	public static String bytesToString(byte[] bytes, int offset, int len) {
		String s = "";
		
		for (int i = 0; i < (bytes.length - offset) && i < len; i++) {
			if (bytes[i + offset] != 0)
				s = s.concat(Character.toString((char)bytes[i + offset]));
			else
				break;
		}
		return s;
	}
}
