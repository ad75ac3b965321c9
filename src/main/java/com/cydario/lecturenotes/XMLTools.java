package com.cydario.lecturenotes;

public class XMLTools {
  private static final String TAG = "LectureNotes";
  private static final boolean log = false;

  // --------------------------------------------------------------------
  // XML tools
  // --------------------------------------------------------------------

  // Remove XML tag
  // (limitted implementation: requieres input of correct XML)
  public static String removeTag(String xml, String tag) {
    String xmlTemp = xml;
    String in;
    
    // Remove start
    in = "<" + tag + ">";
    // Length check stops substring from throwing on short input; only an exact "<tag>" at position
    // 0 matches, so attributes or leading whitespace leave it.
    if ((xmlTemp.length() >= in.length()) && (xmlTemp.substring(0, in.length()).equals(in)))
      xmlTemp = xmlTemp.substring(in.length());
    
    // Remove end
    in = "</" + tag + ">";
    // Checked separately from the start, so a lone closing tag is still removed: "<a>x</a>" gives
    // "x".
    if ((xmlTemp.length() >= in.length()) && (xmlTemp.substring(xmlTemp.length() - in.length()).equals(in)))
      xmlTemp = xmlTemp.substring(0, xmlTemp.length() - in.length());
    
    return xmlTemp;
  }

  // Remove stard of string
  public static String removeStart(String string, String in) {
    String temp = string;
    
    // Remove in at beginning of string
    if ((temp.length() >= in.length()) && (temp.substring(0, in.length()).equals(in)))
      temp = temp.substring(in.length());
    
    return temp;
  }
} // XMLTools
