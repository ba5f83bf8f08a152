/*
 * One listed entry: the generic file and the raw provider item it was built from (null when the
 * entry is made up locally).
 */
package com.norvitix.lib.driver.model

class DriveFileInfo(val file: SimpleDriveFile, val extendInfo: Any? = null)
