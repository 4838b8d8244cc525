/*
 * Base reply; ProxyHandler gives resultCode -1 and -2 special handling.
 */
package com.valteza.gansu.bean;

import java.io.Serializable;

public class Result implements Serializable {
    private static final long serialVersionUID = 1L;

    public int resultCode;
    public String msg;
}
