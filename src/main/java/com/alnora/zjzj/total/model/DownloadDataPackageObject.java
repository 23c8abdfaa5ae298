/*
 * Serializable, so it can travel as the "object" extra to the city screen.
 */
package com.alnora.zjzj.total.model;

import java.io.Serializable;

public class DownloadDataPackageObject implements Serializable {

    public int id;
    public int type;
    public String name;
    public int ActivityStyleType;
}
