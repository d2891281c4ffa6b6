/*
 * A MainActivity subclass that adds nothing and behaves exactly like MainActivity.
 */
package com.opera.mini.samsung;

import unnamed.MainActivity;

public class CustomerBrowser extends MainActivity {

}
