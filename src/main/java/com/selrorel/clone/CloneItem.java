/*
 * One selectable category tile: its label, its icon resource and whether it is checked.
 */
package com.selrorel.clone;

public class CloneItem {
    public boolean check;
    public String name;
    public int icon;
}
