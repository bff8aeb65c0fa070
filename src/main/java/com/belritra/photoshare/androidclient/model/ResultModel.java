package com.belritra.photoshare.androidclient.model;

/**
 * Gson target of every server reply: result is "success" or an error, errorText explains an
 * error, meta holds the reply's fields and list its rows. Numbers in meta and list arrive as Double.
 */
public class ResultModel
{
    private String result;
    private String errorText;
    private ParcelableHashMap<String, Object> meta;
    private ParcelableHashMap<String, Object>[] list;

    public String getResult()
    {
        return this.result;
    }

    public String getErrorText()
    {
        return this.errorText;
    }

    public ParcelableHashMap<String, Object> getMeta()
    {
        return this.meta;
    }

    public ParcelableHashMap<String, Object>[] getList()
    {
        return this.list;
    }
}
