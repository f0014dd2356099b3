/*
 * Makes the app-level server calls: the update check, and loading the crypt metadata that
 * AppGenericService caches. It also names AppGenericService as the generic service for its
 * requests.
 */
package com.quatanix.rmi;

import android.util.Base64;

import com.quatanix.model.Tutorial;
import com.quatanix.model.Version;
import com.widget.crypt.CryptMeta;
import com.widget.crypt.RSAEncryptDecrypter;
import com.widget.http.HttpUrlClient;
import com.widget.service.AbstractService;
import com.widget.service.GenericService;
import com.widget.service.JsonHelper;

public class AppService extends AbstractService {


    public Version checkVer() {
        StringBuilder url = new StringBuilder("http://media-host.example:8080/");
        url.append("android").append("/").append("update").append("?");
        return invoke(url, Version.class);
    }


    public CryptMeta loadCryptMeta(){
        StringBuilder url = new StringBuilder("http://media-host.example:8080/");
        url.append("_").append("?");

        // Replaces the shared client field with a new client that has URL signing turned off.
        // Header t carries the current time in milliseconds, RSA-encrypted and Base64-encoded
        // without line breaks.
        client = new HttpUrlClient();
        client.addUrlSign(false);
        //RSA加密的当前时间戳
        client.addHeaderPair("t:"+new String(Base64.encode(RSAEncryptDecrypter.getInstance()
                .encrypt(("" + System.currentTimeMillis()).getBytes()), Base64.NO_WRAP)));

        String ret = client.requestUrl(url.toString());
        if(ret!=null){
            CryptMeta obj = JsonHelper.parseObjectNoFilter(ret, CryptMeta.class);
            // A reply missing either v or s is treated as a failure and gives null, so getUrlSalt
            // leaves its cache empty.
            if(obj!=null && obj.v!=null && obj.s!=null){
                return obj;
            }
        }
        return null;
    }

    @Override
    protected GenericService generateGenericService() {
        return new AppGenericService();
    }

    public boolean loadServerConsts(boolean useCache, Tutorial infos) {
        return false;
    }
}
