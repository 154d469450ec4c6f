/*
 * Stands in for java.io.File on paths with no backing storage. Existence, size, date, permissions,
 * type, children and free space all come from fields filled through the setters and are never read
 * from the file system. The overridden mutating operations throw instead, so code written against
 * File can browse these entries but not change them. Children are kept as a list of VirtualFile
 * and exposed through list and listFiles.
 */
package com.dorraren.qpair.dropair.entities;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class VirtualFile extends File {

    public static final String VIRTUAL_ROOT_URI = "<virtual>/";
    /**
     * Type values are bit flags and combine: TYPE_DIRECTORY | TYPE_HIDDEN = 3 is a hidden
     * directory.
     */
    public static final int TYPE_NORMAL = 0;
    public static final int TYPE_DIRECTORY = 1;
    public static final int TYPE_HIDDEN = 1 << 1;
    /**
     * Access bits read by setACL; ACL_READ | ACL_WRITE = 3 grants read and write but not execute.
     */
    public static final int ACL_READ = 1;
    public static final int ACL_WRITE = 1 << 1;
    public static final int ACL_EXEC = 1 << 2;
    /**
     * Set true by the constructor, so a new VirtualFile reports that it exists until
     * setIsValidated(false) is called.
     */
    private boolean isExists;
    private long length;
    private long lastModified;
    private boolean canRead;
    private boolean canWrite;
    private boolean canExecute;
    private int fileType;
    /**
     * Starts empty; setFileList replaces it with the caller's own list, so later edits to that
     * list change what list and listFiles return.
     */
    private ArrayList<VirtualFile> fileList;
    private long reportedFreeSpace;

    public VirtualFile(String pathname) {
        super(pathname);
        fileList = new ArrayList<>();
        isExists = true;
    }

    /**
     * Each permission is set from its own bit and cleared when the bit is absent, so a call
     * replaces all three rather than adding to them; setACL(ACL_EXEC), value 4, leaves read and
     * write false.
     */
    public void setACL(int acl) {
        if ((acl & ACL_READ) != 0) {
            canRead = true;
        } else {
            canRead = false;
        }
        if ((acl & ACL_WRITE) != 0) {
            canWrite = true;
        } else {
            canWrite = false;
        }
        if ((acl & ACL_EXEC) != 0) {
            canExecute = true;
        } else {
            canExecute = false;
        }
    }

    /**
     * Stores the flags as given; an entry never passed here keeps fileType 0 and counts as a
     * visible plain file.
     */
    public void setFileType(int fileTypeFlags) {
        fileType = fileTypeFlags;
    }

    public void setFileList(ArrayList<VirtualFile> fileList) {
        this.fileList = fileList;
    }

    public void setFileLength(long fileLength) {
        this.length = fileLength;
    }

    public void setDates(long lastModified) {
        this.lastModified = lastModified;
    }

    public void setIsValidated(boolean value) {
        isExists = value;
    }

    public void setReportedFreeSpace(long freespace) {
        this.reportedFreeSpace = freespace;
    }

    @Override
    public boolean canExecute() {
        return canExecute;
    }

    @Override
    public boolean canRead() {
        return canRead;
    }

    @Override
    public boolean canWrite() {
        return canWrite;
    }

    @Override
    public boolean createNewFile() throws IOException {
        // These overrides throw rather than returning false, so a caller that checks the boolean
        // result gets an exception instead.
        throw new IOException("Virtual File is READ ONLY!");
    }

    @Override
    public boolean delete() throws SecurityException {
        throw new SecurityException("Virtual File is READ ONLY!");
    }

    @Override
    public void deleteOnExit() throws SecurityException {
        throw new SecurityException("Virtual File is READ ONLY!");
    }

    @Override
    public boolean exists() {
        return isExists;
    }

    @Override
    public File getParentFile() {
        // Taken from the virtual path itself, not resolved against the working directory. A path
        // with no slash gives -1 and substring throws.
        int lastPath = getPath().lastIndexOf("/");
        // For "<virtual>/a/b.txt" this gives "<virtual>/a"; the parent is built fresh on each call
        // as a readable, writable directory with no children, not the object that holds this
        // entry.
        VirtualFile virtualFile = new VirtualFile(getPath().substring(0, lastPath));
        virtualFile.setFileType(VirtualFile.TYPE_DIRECTORY);
        virtualFile.setACL(VirtualFile.ACL_READ | VirtualFile.ACL_WRITE);
        return virtualFile;
    }

    @Override
    public long getTotalSpace() {
        // No capacity is tracked; only the reported free space is kept, and getFreeSpace and
        // getUsableSpace both return it.
        return 0;
    }

    @Override
    public long getFreeSpace() {
        return reportedFreeSpace;
    }

    @Override
    public long getUsableSpace() {
        return reportedFreeSpace;
    }

    @Override
    public boolean isAbsolute() {
        return false;
    }

    @Override
    public boolean isDirectory() {
        return (fileType & VirtualFile.TYPE_DIRECTORY) != 0;
    }

    @Override
    public boolean isFile() {
        // The exact complement of isDirectory, so a flags value of TYPE_HIDDEN alone, 2, is a
        // hidden file.
        return (fileType & VirtualFile.TYPE_DIRECTORY) == 0;
    }

    @Override
    public boolean isHidden() {
        return (fileType & VirtualFile.TYPE_HIDDEN) != 0;
    }

    @Override
    public long lastModified() {
        return lastModified;
    }

    @Override
    public long length() {
        return length;
    }

    @Override
    public String[] list() {
        // Each entry is the child's toString, which for File is its full path such as
        // "<virtual>/music_file.mp3", not just the name.
        String[] fileListAsString = new String[fileList.size()];
        int i = 0;
        for (VirtualFile file : fileList) {
            fileListAsString[i++] = file.toString();
        }
        return fileListAsString;
    }

    @Override
    public File[] listFiles() {
        // The array's runtime type is VirtualFile[], so its elements can be cast back to
        // VirtualFile.
        return fileList.toArray(new VirtualFile[fileList.size()]);
    }

    @Override
    public boolean mkdir() throws SecurityException {
        throw new SecurityException("Virtual File is READ ONLY!");
    }

    @Override
    public boolean mkdirs() throws SecurityException {
        throw new SecurityException("Virtual File is READ ONLY!");
    }

    @Override
    public boolean renameTo(File dest) throws SecurityException {
        throw new SecurityException("Virtual File is READ ONLY!");
    }

    @Override
    public boolean setExecutable(boolean value) throws SecurityException {
        throw new SecurityException("Virtual File is READ ONLY!");
    }

    @Override
    public boolean setExecutable(boolean executable, boolean ownerOnly) throws SecurityException {
        throw new SecurityException("Virtual File is READ ONLY!");
    }

    @Override
    public boolean setLastModified(long lastModified) throws SecurityException {
        throw new SecurityException("Virtual File is READ ONLY!");
    }

    @Override
    public boolean setReadable(boolean value) throws SecurityException {
        throw new SecurityException("Virtual File is READ ONLY!");
    }

    @Override
    public boolean setReadable(boolean executable, boolean ownerOnly) throws SecurityException {
        throw new SecurityException("Virtual File is READ ONLY!");
    }

    @Override
    public boolean setWritable(boolean value) throws SecurityException {
        throw new SecurityException("Virtual File is READ ONLY!");
    }

    @Override
    public boolean setWritable(boolean executable, boolean ownerOnly) throws SecurityException {
        throw new SecurityException("Virtual File is READ ONLY!");
    }
}
