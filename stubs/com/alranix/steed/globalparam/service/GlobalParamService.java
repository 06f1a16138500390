package com.alranix.steed.globalparam.service;

import com.alranix.steed.globalparam.model.GlobalParam;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.PostConstruct;
import javax.sql.DataSource;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;

/**
 * Stand-in for the maker's framework service: the table dict_globalparam, read into a map that
 * answers until it is reloaded.
 */
@Service("globalParamService")
public class GlobalParamService {
    
    private final JdbcTemplate jdbcTemplate;
    
    private volatile Map<String, String> cache = new HashMap<String, String>();
    
    @Autowired
    public GlobalParamService(DataSource dataSource) {
        jdbcTemplate = new JdbcTemplate(dataSource);
    }
    
    public String getGlobalParamFromCache(String paramName) {
        return cache.get(paramName);
    }
    
    /**
     * Reloads the map from the table; runs once when the bean is initialised.
     */
    @PostConstruct
    public void initDictGlobalParam() {
        final Map<String, String> params = new HashMap<String, String>();
        jdbcTemplate.query("SELECT param_name, param_value FROM dict_globalparam",
                rs -> { params.put(rs.getString(1), rs.getString(2)); });
        cache = params;
    }
    
    public void updateGlobalParam(GlobalParam globalParam) {
        jdbcTemplate.update("UPDATE dict_globalparam SET param_value = ? WHERE param_name = ?",
                globalParam.getParamValue(), globalParam.getParamName());
    }
    
    public void updateGlobalParamAndRefresh(GlobalParam globalParam) {
        updateGlobalParam(globalParam);
        initDictGlobalParam();
    }
}
