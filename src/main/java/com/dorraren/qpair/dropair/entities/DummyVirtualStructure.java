/*
 * Builds a fixed in-memory tree for testing: a virtual root directory holding five VirtualFile
 * children, one of them a directory and one repeating an earlier path with read and write access.
 * Children never passed to setACL report no read, write or execute rights, and children never
 * passed to setFileType count as plain files.
 */
package com.dorraren.qpair.dropair.entities;

import java.util.ArrayList;

public class DummyVirtualStructure {

    /**
     * Created once in the constructor; getRoot returns that same instance on every call.
     */
    VirtualFile root;

    public DummyVirtualStructure() {
        root = new VirtualFile(VirtualFile.VIRTUAL_ROOT_URI);
        root.setFileType(VirtualFile.TYPE_DIRECTORY);
        // create dummy file list.
        ArrayList<VirtualFile> folder = new ArrayList<>();
        folder.add(new VirtualFile(VirtualFile.VIRTUAL_ROOT_URI + "music_file.mp3"));
        folder.add(new VirtualFile(VirtualFile.VIRTUAL_ROOT_URI + "video_file.mp4"));
        folder.add(new VirtualFile(VirtualFile.VIRTUAL_ROOT_URI + "dummy_text.mp3"));

        // add illegal file for  testing purposes.
        VirtualFile musicFile = new VirtualFile(VirtualFile.VIRTUAL_ROOT_URI + "music_file.mp3");
        musicFile.setACL(VirtualFile.ACL_READ | VirtualFile.ACL_WRITE);
        folder.add(musicFile);

        // add illegal directory for testing purposes.
        VirtualFile file = new VirtualFile(VirtualFile.VIRTUAL_ROOT_URI + "folder with @illegal");
        file.setFileType(VirtualFile.TYPE_DIRECTORY);
        folder.add(file);

        // insert folder to root.
        root.setFileList(folder);
    }

    public VirtualFile getRoot() {
        return root;
    }

}
