/*
 * Declares an empty class with no fields, constants or methods yet.
 */
package com.company;

public class SystemConstant {
}
