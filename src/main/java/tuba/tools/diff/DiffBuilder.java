/*
 * Gathers all diff blocks for two files by calling DiffFinder.nextBlock until it returns null,
 * keeping them in one list held by the instance. A cancel call sets an atomic flag that build
 * checks before each block, and once it is set build returns null.
 */
package tuba.tools.diff;

import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import tuba.tools.filechooser.FileChooserException;

public class DiffBuilder {

    private File origFile, modifFile;
    private ArrayList<DiffBlock> blocks;
    private AtomicBoolean cancelled = new AtomicBoolean(false);

    public DiffBuilder(File orig, File modif){
        blocks = new ArrayList<>();
        this.origFile = orig;
        this.modifFile = modif;
    }

    public ArrayList<DiffBlock> build() throws IOException, FileChooserException{
        DiffFinder finder = new DiffFinder(origFile,modifFile);
        Log.d("DiffBuilder","orig  length="+origFile.length());
        Log.d("DiffBuilder","modif length="+modifFile.length());
        long i=0;
        while(true) {
            DiffBlock b =  null;
            if(!cancelled.get()){
                // i counts blocks already added: 100 blocks finish normally, while the pass after
                // a 101st throws even if no block would follow.
                if(i>100){
                    throw new FileChooserException("Files is to different. Not yet optimized for this. Sorry.");
                }
                b = finder.nextBlock();
                if(b!=null) {
                    blocks.add(b);
                    i++;
                }
            }else{
                return null;
            }
            if(b==null)
                break;
        }
        return blocks;
    }

    public void cancel(){
        cancelled.set(true);
    }
}
