/*
 * Declares one repository update that receives the hashed password under the parameter name
 * password and returns an int.
 */
package com.alranix.shield.dao;

import com.alranix.steed.annotation.mybatisRepository;

import org.apache.ibatis.annotations.Param;

@mybatisRepository
public interface SecurityDao {
    
    int changePassword(@Param("password") String md5Password);
    
}
