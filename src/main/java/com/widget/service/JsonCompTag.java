package com.widget.service;

/**
 * 该类用于内部标识是否需要启用Json字符过滤，<br>
 * FastJson自身就可以解析Json字符，但服务接口格式统一为json规则，<br>
 * 即：{code: xx,msg , content : { json-array or json-object } } <br>
 * 而FastJson默认的规则是认为整个字符串是json-array 或 json-object, <br>
 * 这就导致我们每次都需要抽出json对象字串再解析
 */
public class JsonCompTag {
}
