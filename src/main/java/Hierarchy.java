/*
 * Reads a UTLF tree from hierarchy.utlf in the given directory and walks its nested Children
 * dictionaries recursively to fill a static map from EID to Name. Each direct child of the root is
 * also registered with the manager through registBuddy. getName answers from that map, so it
 * returns null for every EID until load has run. save writes a given dictionary to a separate
 * hierarchy-new.utlf beside the source file.
 */
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import jp.ac.ixteria.db.utlf.UTLF;
import jp.ac.ixteria.db.utlf.UTLFContent;
import jp.ac.ixteria.db.utlf.UTLFException;
import jp.ac.ixteria.db.utlf.content.UDict;
import jp.ac.ixteria.db.utlf.content.UPath;
import jp.ac.ixteria.edb.EdbEID;
import jp.ac.ixteria.edb.works.WorksManager;

public class Hierarchy {
    
    static final String HIERARCHY = "hierarchy";
    /**
     * Static and shared by every caller; a later node with the same EID overwrites the earlier
     * name.
     */
    static Map<EdbEID,String> names = new HashMap<EdbEID,String>();
    
    /**
     * A node whose EID is missing or 0 is skipped together with its whole subtree, because
     * recursion happens only after the check; a missing Name is stored as "".
     */
    private static void analyze(UDict dict) throws UTLFException {
        long e = dict.getInteger("EID",0);
        if(e==0) return;
        EdbEID eid = new EdbEID((int)e);
        names.put(eid,dict.getText("Name",""));
        for(UDict ud : dict.getObjectList(UDict.class,"Children")) analyze(ud);
    }
    
    /**
     * Errors are printed and swallowed: if analyze fails partway, names keeps what it already
     * added and no buddies are registered.
     */
    static void load(WorksManager mgr, String dir) {
        try {
            UTLF u = new UTLF(new File(dir + "/" + HIERARCHY + ".utlf"));
            UDict dict = (UDict)u.getContentDict();
            analyze(dict);
            // Only the root's direct children are registered; deeper nodes appear only in names.
            for(UDict cdict : dict.getObjectList(UDict.class,new UPath("Children"))) mgr.registBuddy(cdict);
        } catch(UTLFException|IOException ex) { System.err.println(ex); }
    }

    static void save(String dir, UDict dict) throws UTLFException, IOException {
        UTLF u = new UTLF();
        u.setContent(new UTLFContent(dict));
        u.save(new File (dir + "/" + HIERARCHY + "-new.utlf"));
    }

    static String getName(EdbEID eid) {
        if(names.containsKey(eid)) return names.get(eid);
        return null;
    }
    
}
