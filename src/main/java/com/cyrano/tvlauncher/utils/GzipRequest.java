/*
 * Volley request that delivers the response body as a String. It sends Accept-Encoding: gzip and
 * gunzips the body when Content-Encoding mentions gzip. It then picks a charset whose decoding
 * re-encodes to exactly the original bytes. Any failure during parsing becomes a ParseError for
 * the error listener. The decoded text reaches the success listener through deliverResponse.
 */
package com.cyrano.tvlauncher.utils;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.GZIPInputStream;

/**
 * Gzip请求类
 * 用于处理Gzip压缩的HTTP响应
 */
public class GzipRequest extends Request<String> {
    
    private static final String TAG = "GzipRequest";
    private final Response.Listener<String> mListener;
    private final Map<String, String> mParams;

    public GzipRequest(String url, Response.Listener<String> listener,
                      Response.ErrorListener errorListener) {
        super(Method.GET, url, errorListener);
        mListener = listener;
        mParams = null;
    }
    
    public GzipRequest(int method, String url, Response.Listener<String> listener,
                      Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        mListener = listener;
        mParams = null;
    }
    
    public GzipRequest(int method, String url, Map<String, String> params,
                      Response.Listener<String> listener,
                      Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        mListener = listener;
        // Form parameters that Volley reads through getParams. The other constructors leave them
        // null.
        mParams = params;
    }

    @Override
    protected Map<String, String> getParams() {
        return mParams;
    }

    @Override
    public Map<String, String> getHeaders() {
        // Returns a new map holding only this header, so no other request headers are added here.
        Map<String, String> headers = new HashMap<>();
        headers.put("Accept-Encoding", "gzip");
        return headers;
    }

    @Override
    protected Response<String> parseNetworkResponse(NetworkResponse response) {
        try {
            byte[] data = response.data;
            // contains also accepts values such as "x-gzip". Any other encoding leaves the bytes
            // as received.
            String encoding = response.headers.get("Content-Encoding");
            
            // 解压缩数据
            if (encoding != null && encoding.contains("gzip")) {
                data = decompressGzipBytes(data);
                new StringBuilder().append("Gzip decompressed, original size: ").append(response.data.length).append(", decompressed size: ").append(data.length);
            }
            
            // 使用智能编码检测
            String parsed = decodeWithMultipleCharsets(data);
            
            new StringBuilder().append("Decoded response: ").append(parsed.substring(0, Math.min(200, parsed.length()))).append("...");
            
            // Cache metadata is parsed from the response headers so Volley can cache the result.
            return Response.success(parsed, HttpHeaderParser.parseCacheHeaders(response));
            
        } catch (Exception e) {
            // Catches IOException from a corrupt gzip body and any other failure, turning it into
            // an error response.
            return Response.error(new ParseError(e));
        }
    }
    
    /**
     * 使用多种字符集尝试解码数据
     * 优先级: UTF-8 -> GB18030 -> GBK -> GB2312
     */
    private String decodeWithMultipleCharsets(byte[] data) {
        // Empty or missing data yields an empty string before any charset is tried.
        if (data == null || data.length == 0) {
            return "";
        }
        
        // 尝试多种字符集,找到能正确显示中文的编码
        String[] charsets = {
            "UTF-8",        // 最常用的 Unicode 编码
            "GB18030",      // 中国国家标准,支持所有汉字
            "GBK",          // 扩展汉字编码
            "GB2312"        // 简体中文基础编码
        };
        
        // UTF-8 wins whenever it round-trips; otherwise the first charset that both round-trips
        // and passes isValidChineseText wins. UTF-8 is tried first, so valid UTF-8 is never read as a GB charset.
        for (String charset : charsets) {
            String decoded = tryDecode(data, charset);
            if (decoded != null && ("UTF-8".equals(charset) || isValidChineseText(decoded))) {
                return decoded;
            }
        }
        
        // 如果所有编码都失败,使用 ISO-8859-1 (不会出错但可能乱码)
        String fallback = tryDecode(data, "ISO-8859-1");
        // ISO-8859-1 maps every byte to one character and back, so its round trip always matches.
        if (fallback != null) {
            return fallback;
        }
        
        // 最后的备选方案
        return new String(data);
    }
    
    /**
     * 尝试使用指定字符集解码
     * @return 解码成功返回字符串，失败返回null
     */
    private String tryDecode(byte[] data, String charset) {
        // Round-trip test: for example, a lone byte 0xC3 decoded as UTF-8 becomes U+FFFD, which
        // re-encodes to three bytes, so the length check rejects it.
        try {
            // 解码
            String decoded = new String(data, charset);
            
            // 验证是否能重新编码回相同字节序列
            // 这可以检测字符集是否正确匹配
            byte[] reencoded = decoded.getBytes(charset);
            
            // 如果重新编码后字节数不同,说明字符集不匹配
            if (data.length != reencoded.length) {
                return null;
            }
            
            // 进一步验证字节数组是否完全相同
            boolean matches = true;
            for (int i = 0; i < data.length; i++) {
                if (data[i] != reencoded[i]) {
                    matches = false;
                    break;
                }
            }
            
            return matches ? decoded : null;
            
        } catch (UnsupportedEncodingException e) {
            new StringBuilder().append("Charset not supported: ").append(charset);
            return null;
        }
    }
    
    /**
     * 验证解码后的文本是否是有效的中文文本
     * 检查是否包含乱码字符特征
     */
    private boolean isValidChineseText(String text) {
        if (text == null || text.isEmpty()) {
            return false;
        }
        
        // 检查常见的乱码特征
        // 1. 检查是否包含 Unicode 替换字符 (U+FFFD)
        if (text.contains("\uFFFD")) {
            return false;
        }
        
        // 2. 检查是否包含问号
        if (text.contains("?")) {
            return false;
        }
        
        // 3. 检查是否包含中文字符
        boolean hasChinese = false;
        for (char c : text.toCharArray()) {
            // 中文字符范围
            if (c >= 0x4E00 && c <= 0x9FA5) {
                hasChinese = true;
                break;
            }
        }
        
        // 如果包含中文,说明编码正确
        if (hasChinese) {
            return true;
        }
        
        // 4. 如果没有中文,检查是否是纯ASCII文本或JSON
        if (text.matches("^[\\x00-\\x7F\\s]*$") || text.startsWith("{") || text.startsWith("[")) {
            return true;
        }
        
        return false;
    }
    
    /**
     * 解压Gzip数据
     */
    private byte[] decompressGzipBytes(byte[] gzippedData) throws IOException {
        ByteArrayInputStream bais = new ByteArrayInputStream(gzippedData);
        // The constructor reads the gzip header, so data that is not gzip throws IOException here.
        GZIPInputStream gzipInputStream = new GZIPInputStream(bais);
        
        byte[] buffer = new byte[1024];
        int len;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try {
            // Reads until end of stream. A truncated or corrupt body throws IOException, and the
            // finally block still closes both streams.
            while ((len = gzipInputStream.read(buffer)) != -1) {
                baos.write(buffer, 0, len);
            }
        } finally {
            gzipInputStream.close();
            bais.close();
        }
        
        return baos.toByteArray();
    }

    @Override
    protected void deliverResponse(String response) {
        // Called by Volley, on the main thread by default, with the string that
        // parseNetworkResponse produced.
        mListener.onResponse(response);
    }
}
