package com.alranix.steed.globalparam.model;

/**
 * Stand-in for the maker's framework class: one row of the table dict_globalparam.
 */
public class GlobalParam {
    
    private final String paramName;
    private final String paramValue;
    
    public GlobalParam(String paramName, String paramValue) {
        this.paramName = paramName;
        this.paramValue = paramValue;
    }
    
    public String getParamName() {
        return paramName;
    }
    
    public String getParamValue() {
        return paramValue;
    }
}
