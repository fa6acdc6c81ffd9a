package store.almasdar;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;

/** يطبّق باتش bsdiff (من الكتالوج) على الـ APK القديم عشان يطلع الجديد. */
final class Patch {
    static void apply(File old, File patch, File out) throws Exception {
        try(OutputStream o=new FileOutputStream(out)){
            io.sigpipe.jbsdiff.Patch.patch(Files.readAllBytes(old.toPath()), Files.readAllBytes(patch.toPath()), o);
        }
    }
}
