/*
 * Signs request parameters with SHA256WithRSA using an embedded PKCS#8 private key, and also
 * offers helpers for key parsing, signature checking, RSA encryption and decryption, and MD5 hex
 * digests. In buildSign, the main path, a JSON request string goes through sortMap to get
 * alphabetically ordered top-level keys. sortMap also key-sorts nested objects through sortJson
 * and sort. buildSign then assembles a "key$value" string with ts first and the seed-indexed
 * parameter last, and signs it through executeSignature. Several methods catch failures and return
 * null or "" instead of throwing, while verify, decrypt and stringToMD5 throw.
 */
package com.star.dot.network

import android.os.Build
import android.text.TextUtils
import android.util.Base64
import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonParser
import com.google.gson.reflect.TypeToken
import java.math.BigInteger
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.security.PrivateKey
import java.security.PublicKey
import java.security.Signature
import java.security.interfaces.RSAPrivateKey
import java.security.spec.PKCS8EncodedKeySpec
import java.security.spec.X509EncodedKeySpec
import java.util.TreeMap
import javax.crypto.Cipher
import kotlin.experimental.and
import kotlin.jvm.JvmStatic
import org.json.JSONException
import org.json.JSONObject

object RSAUtil {
    private val _gson: Gson by lazy { Gson() }
    /**
     * Orders keys by String.compareTo, which compares UTF-16 code units, so uppercase keys sort
     * before lowercase ones ("Z" before "a").
     */
    private val comparator = Comparator<String> { s1: String, s2: String -> s1.compareTo(s2) }

    /**
     * 本项目自带的 RSA 2048 私钥(PKCS#8, Base64)；接入方换成与其服务端配对的私钥。
     */
    private const val RSA_KEY = "MIIEvgIBADANBgkqhkiG9w0BAQEFAASCBKgwggSkAgEAAoIBAQCyyC9v+polRhFPTJyQaTkleKLsoEvNmQZKviCwDmol1K+X3AEKYLMffMDjaArKaqKexTBupvo+s6nkMyBPW4ZZgPCBC3C2el6mCn+cN/ISnayLRlnNLJ8nSV11czjU99BovucnrZf9ldSqwPuM/LpIPMPj+9GpZzyT7kjyESHg9vtHvHAMf8YCPKc4XHpGXaR7dRQIqrY5npm866pI47PDZqmN7TPdQi1jevXyvoC6jkMpKShCtz4cMn4fN6gdPRkbWVmpzRO/prXVqWDSJyRqqcRQFuB33SOrr08LfHwC4fvnIsDNnq0YJSj2VCYlZzFYvTfo+5sJ0FWmW1Q7MONQDcIKSGQYkrRIYjo4iGJP8ifzyA9LGwls/JKwuJCI6Hwv9K+5mVnfE1XeDNfNHqA4Bevk6gMJuu2K1uWR7WQsaZTs1xbYTS6jJDXuBkj+oDI2DDyCOED8Oxx0UL71laVMJjKg4GTJ+MRiN309TTT5rf7T05TNXf1YMh1L2oLkGCZ4LIeKo0eXDFRQjraUxDo7EnjCXNP+uUMt5TCjAvppCFwYSwqmvuizQb5nV18JzTD8iUAS1kepIgUdBH0teuCckfuStHEZ8qZrHNSDStjtUq0s1ou0bxlUlMKAxM754MAj7qmE06zF5Zi0MWYBG+VmfNxcwXJIxxvX75ZYay3GD9ZUpIpUFMxfVQLFlBKdwzGua6nPbcRoqXLbJ/5hf4oLWVd38mY4B/ZmJsRUpeMy9Y3u5xzjyhllN7MP5NU2eMET/sZo3CB+6siYspR2uIxm+iGdUuzyFSPp3zmsvOQ5+Mag6ry6k0xIVIlj7TkZNhrUczOft8i0PoqW2JgpsdwuPghWhV1tvhRvyw9zeWYLoVGI5OK9gc2MjuHadG93kCg71bdi4aZK3HinJn4MESQFucqbwZYbfqfzHh6G1CF6CV5gZHBP0+QAFQxPs3ISCtev0PoMYnQJp7pusf0Kh6y0gkozVhQsjznChF7cBCcuHZB8Gy5GQHxTjUD8e+0NGqNYIdsa/q5FInwAUW4JKl4tQGGWiNEp5h+lEQa/6OFbN1OyaSI0iGNK71iVM93pOJ2AfpUh0zwx2vV0av9QrHNFSS06bNb63sU668rm6F3KGPI9btQPFkta/3B5F857suzSAROyGsE0nezp9daXBZRU8BJ1o1D5308gbvm+74IG5ti0xqypm8H3Vey0lnFfsYVQdPwVOwIYJVHlPqv6qacEu0POuOSbCFl/Z4LErznEoK2zOMrffvcSgbKkKDiVZWd0u+33u+Bs5EbQRqZv6bv26jdqaraf+GAshcRDamSNv6/opcVLD4eECzX8KVe2xHcvXOeFPgOGGULZRFmHgT+uGNETd+g7W60oH4agB4W20mU5bSFHJLPrOyZELLEmZMHsjtDvJJM7LNn/5gK5VAdDCKrEF9hnNaNAi48Y8DDhgQmLigVdyby2uycM2/4qtP1ZsTtFobxCZgxW9TDBW9n12L49LAQTdCroC0fpqkbPU7oTuF7iGg5qtipeY5KmyN1SAZeGyxHdW86qNahVUhUwj6kjBUeYImZ1iJFt"

    /**
     * Base64-decodes the text and parses it as a PKCS#8 RSA key; malformed Base64 or key bytes are
     * printed and give null.
     */
    fun getPrivateKey(privateKey: String): PrivateKey? {
        var key: PrivateKey?
        try {
            key = KeyFactory.getInstance("RSA").generatePrivate(
                    PKCS8EncodedKeySpec(Base64.decode(privateKey.toByteArray(), Base64.DEFAULT)))
        } catch (ignored: Throwable) {
            ignored.printStackTrace()
            key = null
        }
        return key
    }

    /**
     * Same as getPrivateKey but parses X.509 SubjectPublicKeyInfo bytes; any failure gives null.
     */
    fun getPublicKey(publicKey: String): PublicKey? {
        var key: PublicKey?
        try { //得到公钥
            key = KeyFactory.getInstance("RSA").generatePublic(
                    X509EncodedKeySpec(Base64.decode(publicKey.toByteArray(), Base64.DEFAULT)))
        } catch (ignored: Throwable) {
            ignored.printStackTrace()
            key = null
        }
        return key
    }

    @Throws(Exception::class)
    fun verify(srcData: String, publicKey: PublicKey, sign: String): Boolean {
        //得到公钥
        val keyFactory = KeyFactory.getInstance("RSA")
        // Rebuilds the key from its encoded form through an RSA KeyFactory, so publicKey must be
        // an RSA key with an X.509 encoding or this throws.
        val keySpec = X509EncodedKeySpec(publicKey.encoded)
        val key = keyFactory.generatePublic(keySpec)
        //对数据进行验签
        val signature = Signature.getInstance("SHA256WithRSA")
        signature.initVerify(key)
        // Kotlin's toByteArray defaults to UTF-8, so the signer must have signed the UTF-8 bytes
        // of the same text.
        signature.update(srcData.toByteArray())
        //将待验签的签名字符串解码
        //验签
        return signature.verify(Base64.decode(sign.toByteArray(), Base64.DEFAULT))
    }

    /**
     * Parses RSA_KEY again on each call; if parsing yields null, initSign throws and the catch
     * turns every such failure into a null result.
     */
    private fun executeSignature(src: String): ByteArray? {
        var signed: ByteArray?
        try {
            val privateKey = getPrivateKey(RSA_KEY)
            val signature = Signature.getInstance("SHA256WithRSA")
            signature.initSign(privateKey)
            signature.update(src.toByteArray())
            signed = signature.sign()
        } catch (ignored: Throwable) {
            ignored.printStackTrace()
            signed = null
        }
        return signed
    }

    /**
     * RSA加密
     *
     * @param str       加密字符串
     * @param privateKey base64编码的PKCS8私钥
     * @return 密文
     */
    fun encrypt(str: String, privateKey: String?): String {
        // Stays empty if any step fails, so callers get "" rather than an exception.
        var outStr = ""
        try { //base64编码的PKCS8私钥
            val decoded = Base64.decode(privateKey, Base64.DEFAULT)
            val priKey = KeyFactory.getInstance("RSA").generatePrivate(
                    PKCS8EncodedKeySpec(decoded)) as RSAPrivateKey
            //RSA加密
            val cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding")
            // Encrypts with the private key; with a 2048-bit key PKCS#1 v1.5 padding fits at most
            // 256 - 11 = 245 input bytes, and longer input fails in doFinal and yields "".
            cipher.init(Cipher.ENCRYPT_MODE, priKey)
            // Base64.DEFAULT wraps output every 76 characters and ends it with a newline.
            outStr = Base64.encodeToString(cipher.doFinal(str.toByteArray()), Base64.DEFAULT)
        } catch (ignored: Throwable) {
            ignored.printStackTrace()
        }
        return outStr
    }

    /**
     * Unlike encrypt, every failure here (bad Base64, bad key, wrong padding) propagates to the
     * caller.
     */
    @Throws(Exception::class)
    fun decrypt(str: String, privateKey: String?): String {
        //64位解码加密后的字符串
        val inputByte = Base64.decode(str.toByteArray(), Base64.DEFAULT)
        //base64编码的私钥
        val decoded = Base64.decode(privateKey, Base64.DEFAULT)
        val priKey = KeyFactory.getInstance("RSA").generatePrivate(
                PKCS8EncodedKeySpec(decoded)) as RSAPrivateKey
        //RSA解密
        val cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding")
        cipher.init(Cipher.DECRYPT_MODE, priKey)
        val outStr = cipher.doFinal(inputByte)
        // Kotlin's String(ByteArray) decodes as UTF-8, mirroring encrypt's encoding.
        return String(outStr)
    }

    /**
     * MD5加密
     *
     * @param plainText 明文
     * @return 32位密文
     */
    fun stringToMD5(plainText: String): String {
        val secretBytes: ByteArray? // 生成一个MD5加密计算摘要
        secretBytes = try {
            val md = MessageDigest.getInstance("md5")
            // 对字符串进行加密
            md.digest(plainText.toByteArray())
        } catch (e: NoSuchAlgorithmException) {
            // The only failure path, and it throws, whereas md5 returns "" in the same case.
            throw RuntimeException("没有这个md5算法！")
        }
        // BigInteger(1, …) treats the digest as positive, so toString(16) drops leading zero
        // nibbles; a digest starting 0x0a gives 31 digits and the loop prepends one "0".
        var md5code = BigInteger(1, secretBytes).toString(16) // 16进制数字
        // 如果生成数字未满32位，需要前面补0
        for (i in 0 until 32 - md5code.length) {
            md5code = "0$md5code"
        }
        return md5code
    }

    /**
     * 参数排序
     */
    private fun sortJson(json: String): String {
        val element = JsonParser.parseString(json)
        sort(element)
        return _gson.toJson(element)
    }

    fun sort(e: JsonElement) {
        // Nulls and primitives have nothing to reorder.
        if (e.isJsonNull || e.isJsonPrimitive) {
            return
        }
        if (e.isJsonArray) {
            // Array element order is kept; only objects inside are recursed into, and
            // Iterator.forEachRemaining needs API 24.
            val arrayE = e.asJsonArray
            // 数组元素只在 API 24 及以上排序
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                arrayE.iterator().forEachRemaining { i -> sort(i) }
            }
            return
        }
        if (e.isJsonObject) {
            val es = e.asJsonObject.entrySet()
            // The entries are copied first so the object can be rewritten without changing its
            // entry set while iterating it.
            val treeMap = TreeMap<String, JsonElement>(comparator)
            for (next in es) {
                val key = next.key
                val jsonElement = next.value
                treeMap[key] = jsonElement
            }
            // Removing and re-adding each key in sorted order moves it to the end, leaving the
            // object in sorted order; for {"b":1,"a":2}, "a" goes to the end, then "b" does,
            // giving {"a":2,"b":1}.
            for ((key, jsonElement) in treeMap) {
                e.asJsonObject.remove(key)
                e.asJsonObject.add(key, jsonElement)
                // Recursion sorts nested objects and arrays at every depth.
                sort(jsonElement)
            }
        }
    }

    //-----------------------------------构建签名--------------------------------------
    /**
     * 获取加签字符串
     * @return 带signature字段的请求串，或仅签名（RSA签名,BASE64编码）
     */
    @JvmStatic
    fun buildSign(requestStr: String?, isBackSignature: Boolean = false): String {
        // Any failure in parsing or signing makes the whole result "".
        return try {
            //随机参数的索引
            val seedIndex = JSONObject(requestStr)
                .optInt("seed", 0)
            // requestStr is parsed again for each value lookup; the copy keeps the parser's key
            // order until sortMap sorts it.
            val iterator = JSONObject(requestStr).keys()
            val map = LinkedHashMap<String, Any?>()
            while (iterator.hasNext()) {
                val key = iterator.next()
                val value = JSONObject(requestStr)[key]
                map[key] = value
            }
            val result = sortMap(map)
            var index = 0
            var sb_ts = ""
            var sb_no_encode = ""
            var sb_one_encode = ""
            for (key in result.keys) {
                // Example: {"ts":100,"seed":1,"a":"x"} sorts to a, seed, ts; index 1 sends
                // "seed$1" last, "a$x" to the middle and "ts$100" first, giving
                // "ts$100&a$x&seed$1".
                if (seedIndex == index) { //seed索引处的参数放在最后
                    sb_one_encode += key + "$" + result[key]
                    when (key) {
                        "ts" -> {
                            // If ts itself sits at the seed index, it appears both first and last.
                            sb_no_encode = "ts$" + result["ts"]
                        }
                    }
                } else {
                    if (key != "ts") { //ts固定放第一个参数
                        if (TextUtils.isEmpty(sb_ts)) {
                            sb_ts += "$key$${result[key]}"
                        } else {
                            sb_ts += "&$key$${result[key]}"
                        }
                    } else {
                        sb_no_encode = "ts$" + result[key]
                    }
                }
                index++
            }
            // Separators are added even when a part is empty, so a request without ts yields a
            // string starting with "&".
            var keyStr = sb_no_encode
            keyStr += "&$sb_ts"
            keyStr = "$keyStr&$sb_one_encode"
            val sign = Base64.encode(executeSignature(keyStr), Base64.DEFAULT)
            // The signature text keeps the line breaks and trailing newline from Base64.DEFAULT.
            val signature = String(sign)
            // Returns either the full request with a "signature" field or the signature alone.
            if (!isBackSignature) {
                var re: JSONObject? = null
                try {
                    // Built from the original requestStr, not the sorted map; a "signature" field
                    // already present was included in the signed string and is overwritten here.
                    re = JSONObject(requestStr)
                    re.put("signature", signature)
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
                re.toString()
            } else {
                signature
            }
        } catch (ignore: Throwable) {
            ""
        }
    }

    /**
     * For ts 100 and seed 2 this signs "ts$100&seed$2", since "$$ts" is a literal '$' followed by
     * the value.
     */
    fun createSignStr(ts: Long, seed: Int): String {
        val sign = Base64.encode(executeSignature("ts$$ts&seed$$seed"), Base64.DEFAULT)
        return String(sign)
    }

    fun createSignStr(ts: Long, seed: Int, streamPrefix: String, real_time: String): String {
        // Field order is fixed as written, not alphabetical.
        val sign = Base64.encode(executeSignature("ts$$ts&real_time$$real_time&stream_prefix$$streamPrefix&seed$$seed"), Base64.DEFAULT)
        return String(sign)
    }

    /**
     * Keys are sorted in natural String order, the same order as comparator; values other than
     * JSONObject, including arrays, are kept as is and later joined through their toString.
     */
    private fun sortMap(map: LinkedHashMap<String, *>): LinkedHashMap<String, Any?> {
        // 1.利用for-each方法遍历，使用LinkedHashMap保存遍历顺序
        val keyList = ArrayList(map.keys)
        // 2.利用Collections的sort方法对list排序
        keyList.sort()
        // 3.遍历排序后的list，重新插入Map
        val sortedMap = LinkedHashMap<String, Any?>()
        for (i in keyList.indices) {
            val value = map[keyList[i]]
            if (value != null) {
                if (value is JSONObject) {
                    val sortJson = sortJson(value.toString()).replace("\\u003d", "=")
                    sortedMap[keyList[i]] = sortJson
                } else {
                    sortedMap[keyList[i]] = map[keyList[i]]
                }
            } else {
                sortedMap[keyList[i]] = map[keyList[i]]
            }
        }
        return sortedMap
    }

    /**
     * 获取随机数脚标
     */
    fun randomSeed(obj: Any?): Int {
        // Round-trips obj through Gson only to count its top-level fields.
        val map: LinkedHashMap<String, Any?> = Gson().fromJson(Gson().toJson(obj),
            object : TypeToken<LinkedHashMap<String, Any?>>() {}.type)
        // For 4 fields, Math.random() * 4 truncates to 0..3, so the result is 1..4; an object with
        // no fields always gives 1.
        val index = (Math.random() * map.size).toInt()
        return index + 1
    }

    /**
     * 对字符串进行MD5加密
     */
    fun md5(pwd: String): String {
        // Empty input returns "" rather than the digest of an empty string.
        if (TextUtils.isEmpty(pwd)) {
            return ""
        }
        var digest: MessageDigest? = null
        try {
            digest = MessageDigest.getInstance("MD5")
            val buf = StringBuilder()
            val bytes = digest.digest(pwd.toByteArray())
            for (offset in bytes.indices) {
                // Masking with 0xFF avoids sign extension, so byte -1 becomes "ff"; single digits
                // are padded, so 0x0a becomes "0a".
                var hex = Integer.toHexString(bytes[offset].toInt() and 0xFF)
                if (hex.length == 1) hex = "0$hex"
                buf.append(hex)
            }
            return buf.toString()
        } catch (e: NoSuchAlgorithmException) {
            e.printStackTrace()
        }
        // Reached only when MD5 is unavailable.
        return ""
    }

}
