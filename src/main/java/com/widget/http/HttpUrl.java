/*
 * Splits a URL at a chosen separator character into a body and a list of key=value parameters.
 * getParam looks parameters up by key and decodes the value as UTF-8, and encode and decode are
 * the UTF-8 helpers.
 */
package com.widget.http;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;

public class HttpUrl{
    
    String body;
    String[][] keyValues;
    String params;
    
    public HttpUrl(String url, char splitExp){
        
        int pos = url.indexOf(splitExp);
        if(pos == -1){
            pos = url.length();
        }
        
        this.body = url.substring(0, pos);
        
        // Always true, because a missing separator was replaced by the length; the next test then
        // skips parsing.
        if(pos != -1){
            
            // Parameters are parsed only when at least two characters follow the separator:
            // "a?x=1" is parsed, while "a?x" leaves keyValues null.
            if(pos < url.length()-2){
                
                String[] tempArr = url.substring(pos+1).split("&");
                // entries without a key=value pair stay empty
                keyValues = new String[tempArr.length][0];
                
                for(int i=0,len=tempArr.length; i<len; i++){
                    String str = tempArr[i];
                    String[] keyValue = str.split("=");
                    // "k=v=w" and "k=" are dropped, since split yields three parts and one part.
                    if(keyValue.length == 2)
                        keyValues[i] = keyValue;
                }
            }
        }
    }
    
    public String getBody(){
        return body;
    }
    
    public String getParam(String key){
        if(keyValues == null)
            return null;
        
        for(int i=0,len=keyValues.length; i<len; i++){
            // The first entry with a matching key wins, and its value is decoded.
            if(keyValues[i].length == 2 && key.equals(keyValues[i][0])){
                String value = keyValues[i][1];
                return (value != null) ? decode(value) : value;
            }
        }
        
        return null;
    }
    
    public static String encode(String value){
        
        if(value == null)
            return null;
        
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            // Returns an empty string when UTF-8 encoding is unavailable.
            return "";
        }
    }
    
    public static String decode(String value){
        
        try{
            return URLDecoder.decode(value, "UTF-8");
        }catch(UnsupportedEncodingException e){
            e.printStackTrace();
            return "";
        }
    }
}
