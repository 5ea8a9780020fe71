/*
 * Stand-in for a resource entry of the vendor's UAH boost service client (see UAHResClient). The
 * project only names the type, so it has no members.
 */
package com.oplus.uah.info;

public class UAHResourceInfo {
}
