package com.cyrano.tvlauncher.utils;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 字符编码检测器
 * 用于识别和转换HTTP响应中的字符编码
 */
public class CharsetDetector {
    
    private static final String TAG = "CharsetDetector";
    
    /**
     * 检测并返回正确编码的字符串
     */
    public static String detectAndDecode(byte[] bytes) {
        if (bytes == null || bytes.length == 0) {
            return "";
        }
        
        // 优先尝试UTF-8
        if (isValidUTF8(bytes)) {
            try {
                String utf8 = new String(bytes, "UTF-8");
                // 不包含替换字符，认为是正确的
                if (!containsReplacementChar(utf8)) {
                    return utf8;
                }
            } catch (UnsupportedEncodingException e) {
                // UTF-8不可用
            }
        }
        
        // 尝试GB18030（兼容GBK和GB2312）
        try {
            String gb18030 = new String(bytes, "GB18030");
            if (containsChinese(gb18030) && !containsReplacementChar(gb18030)) {
                return gb18030;
            }
        } catch (UnsupportedEncodingException e) {
            // GB18030不可用
        }
        
        // 尝试GBK
        try {
            String gbk = new String(bytes, "GBK");
            if (containsChinese(gbk) && !containsReplacementChar(gbk)) {
                return gbk;
            }
        } catch (UnsupportedEncodingException e) {
            // GBK不可用
        }
        
        // 尝试GB2312
        try {
            String gb2312 = new String(bytes, "GB2312");
            if (containsChinese(gb2312) && !containsReplacementChar(gb2312)) {
                return gb2312;
            }
        } catch (UnsupportedEncodingException e) {
            // GB2312不可用
        }
        
        // 尝试Big5（繁体中文）
        try {
            String big5 = new String(bytes, "Big5");
            if (containsTraditionalChinese(big5) && !containsReplacementChar(big5)) {
                return big5;
            }
        } catch (UnsupportedEncodingException e) {
            // Big5不可用
        }
        
        // 返回ISO-8859-1（不会丢失数据）
        try {
            return new String(bytes, "ISO-8859-1");
        } catch (UnsupportedEncodingException e) {
            return new String(bytes, Charset.defaultCharset());
        }
    }
    
    /**
     * 判断字节数组是否为有效的UTF-8编码
     */
    private static boolean isValidUTF8(byte[] bytes) {
        int i = 0;
        while (i < bytes.length) {
            int c = bytes[i] & 0xFF;
            
            if (c < 0x80) {
                i++;
            } else if ((c & 0xE0) == 0xC0) {
                // 2字节UTF-8
                if (i + 1 >= bytes.length || (bytes[i + 1] & 0xC0) != 0x80) {
                    return false;
                }
                i += 2;
            } else if ((c & 0xF0) == 0xE0) {
                // 3字节UTF-8
                if (i + 2 >= bytes.length || (bytes[i + 1] & 0xC0) != 0x80 || (bytes[i + 2] & 0xC0) != 0x80) {
                    return false;
                }
                i += 3;
            } else if ((c & 0xF8) == 0xF0) {
                // 4字节UTF-8
                if (i + 3 >= bytes.length || (bytes[i + 1] & 0xC0) != 0x80 || 
                    (bytes[i + 2] & 0xC0) != 0x80 || (bytes[i + 3] & 0xC0) != 0x80) {
                    return false;
                }
                i += 4;
            } else {
                return false;
            }
        }
        return true;
    }
    
    /**
     * 检查字符串是否包含替换字符（通常表示编码错误）
     */
    private static boolean containsReplacementChar(String s) {
        if (s == null || s.isEmpty()) {
            return false;
        }
        return s.contains("\uFFFD");
    }
    
    /**
     * 检查字符串是否包含中文字符
     */
    private static boolean containsChinese(String s) {
        if (s == null || s.isEmpty()) {
            return false;
        }
        Pattern pattern = Pattern.compile("[\\u4e00-\\u9fa5]");
        return pattern.matcher(s).find();
    }
    
    /**
     * 检查字符串是否包含繁体中文字符
     */
    private static boolean containsTraditionalChinese(String s) {
        if (s == null || s.isEmpty()) {
            return false;
        }
        Pattern pattern = Pattern.compile("[\\u4e00-\\u9fa5\\u3400-\\u4dbf]");
        return pattern.matcher(s).find();
    }
    
    /**
     * 验证是否为有效的中文字符串
     */
    private static boolean isValidChineseString(String s) {
        if (s == null || s.isEmpty()) {
            return false;
        }
        
        // 检查是否包含替换字符
        if (containsReplacementChar(s)) {
            return false;
        }
        
        // 检查是否包含中文字符，或仅由ASCII、中文及常见标点组成
        return containsChinese(s) || s.matches("^[\\u0000-\\u007F\\u4e00-\\u9fa5\\u3000-\\u303F\\uFF00-\\uFFEF\\u2000-\\u206F]+$");
    }
    
    /**
     * 检测并解码整个响应内容
     */
    public static String decodeResponse(String content) {
        if (content == null || content.isEmpty()) {
            return "";
        }
        
        // 如果已经包含正确的中文，直接返回
        if (isValidChineseString(content)) {
            return content;
        }
        
        // 尝试从ISO-8859-1重新解码
        try {
            byte[] bytes = content.getBytes("ISO-8859-1");
            return detectAndDecode(bytes);
        } catch (UnsupportedEncodingException e) {
            return content;
        }
    }
    
    /**
     * 修复JSON字符串中的编码问题
     */
    public static String fixJsonEncoding(String json) {
        if (json == null || json.isEmpty()) {
            return json;
        }
        
        // 如果已经包含正确的中文，直接返回
        if (isValidChineseString(json)) {
            return json;
        }
        
        // 尝试多种解码方式
        try {
            // 首先尝试处理Unicode转义
            if (json.contains("\\u")) {
                // 处理Unicode转义字符
                String decoded = decodeUnicode(json);
                if (isValidChineseString(decoded)) {
                    return decoded;
                }
            }
            
            // 尝试从ISO-8859-1重新编码为UTF-8
            byte[] bytes = json.getBytes("ISO-8859-1");
            String utf8 = new String(bytes, "UTF-8");
            if (isValidChineseString(utf8)) {
                return utf8;
            }
            
            // 尝试GBK
            String gbk = new String(bytes, "GBK");
            if (isValidChineseString(gbk)) {
                return gbk;
            }
            
            // 尝试GB18030
            String gb18030 = new String(bytes, "GB18030");
            if (isValidChineseString(gb18030)) {
                return gb18030;
            }
        } catch (Exception e) {
            // 忽略
        }
        
        return json;
    }
    
    /**
     * 解码Unicode转义字符（如 \\u4f60\\u597d）
     */
    public static String decodeUnicode(String unicode) {
        if (unicode == null || unicode.isEmpty()) {
            return unicode;
        }
        
        StringBuilder sb = new StringBuilder();
        int i = 0;
        int len = unicode.length();
        
        while (i < len) {
            char c = unicode.charAt(i);
            
            if (c == '\\' && i + 1 < len && unicode.charAt(i + 1) == 'u' && i + 5 < len) {
                // 找到Unicode转义序列
                String hex = unicode.substring(i + 2, i + 6);
                try {
                    int codePoint = Integer.parseInt(hex, 16);
                    sb.append((char) codePoint);
                    i += 6;
                } catch (NumberFormatException e) {
                    sb.append(c);
                    i++;
                }
            } else {
                sb.append(c);
                i++;
            }
        }
        
        return sb.toString();
    }
    
    /**
     * 修复JSONArray中的编码问题
     */
    private static JSONArray fixJsonArrayEncoding(JSONArray array) {
        if (array == null) {
            return null;
        }
        
        try {
            JSONArray result = new JSONArray();
            for (int i = 0; i < array.length(); i++) {
                Object value = array.get(i);
                if (value instanceof String) {
                    result.put(fixJsonEncoding((String) value));
                } else if (value instanceof JSONObject) {
                    result.put(fixJsonObjectEncoding((JSONObject) value));
                } else if (value instanceof JSONArray) {
                    result.put(fixJsonArrayEncoding((JSONArray) value));
                } else {
                    result.put(value);
                }
            }
            return result;
        } catch (Exception e) {
            return array;
        }
    }
    
    /**
     * 修复JSONObject中的编码问题
     */
    public static JSONObject fixJsonObjectEncoding(JSONObject obj) {
        if (obj == null) {
            return null;
        }
        
        try {
            JSONObject result = new JSONObject();
            JSONArray names = obj.names();
            if (names != null) {
                for (int i = 0; i < names.length(); i++) {
                    String key = names.getString(i);
                    Object value = obj.get(key);
                    if (value instanceof String) {
                        result.put(key, fixJsonEncoding((String) value));
                    } else if (value instanceof JSONObject) {
                        result.put(key, fixJsonObjectEncoding((JSONObject) value));
                    } else if (value instanceof JSONArray) {
                        result.put(key, fixJsonArrayEncoding((JSONArray) value));
                    } else {
                        result.put(key, value);
                    }
                }
            }
            return result;
        } catch (Exception e) {
            return obj;
        }
    }
}
