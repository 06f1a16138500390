/*
 * Declares a repository interface with one parameterless query that returns a String.
 */
package com.alranix.shield.dao;

import com.alranix.steed.annotation.mybatisRepository;

@mybatisRepository
public interface KeyDao {

    String getCurrentTime();

}
