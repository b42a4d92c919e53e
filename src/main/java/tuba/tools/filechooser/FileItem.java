/*
 * Pairs a File with an entry type, so the list and the comparator can single out root and parent
 * entries.
 */
package tuba.tools.filechooser;

import java.io.File;

/**
 * Holds the information for a file / directory in the list: type, file.
 */
public class FileItem {

  private File file;
  private EntryType type;

  /**
   * The type stays null here, so isRoot and isParent both return false for items built this way.
   */
  public FileItem(File file) {
	    this.file = file;
	  }
  
  public FileItem(String path,EntryType type) {
    file = new File(path);
    this.type=type;
  }

  public boolean isRoot(){
	  return type==EntryType.ROOT_FILE;
  }  
  
  public boolean isParent(){
	  return type==EntryType.PARENT_FILE;
  }
  
  public String getPath() {
    return file.getAbsolutePath();
  }

  public File getFile() {
    return file;
  }

  @Override
  public String toString() {
    return file.getName();
  }

  public enum EntryType {
	    SIMPLE_FILE, ROOT_FILE, PARENT_FILE, NEW_FILE, NEW_DIRECTORY
	  }

}
