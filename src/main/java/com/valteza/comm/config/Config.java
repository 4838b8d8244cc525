/*
 * Abstract settings base whose constructor stores each newly created instance in a static field,
 * so getInstance returns the most recently constructed one, or null before any exists.
 */
package com.valteza.comm.config;

public abstract class Config {

    protected Config(){
        config = this;
    }

    protected static Config config = null;

    public static Config getInstance(){
        return config;
    }

    public abstract String getString(int id);

    /**
     * 获取数据库存储目录
     */
    public abstract String getDatabaseDir();
}
