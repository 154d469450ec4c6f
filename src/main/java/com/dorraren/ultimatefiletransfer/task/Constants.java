/*
 * Declares an empty class with no fields or methods.
 */
package com.dorraren.ultimatefiletransfer.task;

public class Constants {
}
