/*
 * Empty class; within this package the simple name JPanel means this class unless
 * javax.swing.JPanel is imported explicitly.
 */
package org.belvetor.fbirndownloader;

public class JPanel {

}
