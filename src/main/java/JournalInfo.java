/*
 * Holds one journal's title and its set of ISSNs, and sorts journals by title. An instance is
 * built either from a bare title or from an EdbMagazine. The magazine supplies the title from its
 * caption and contributes whichever print and electronic ISSNs pass the format check. With a
 * magazine, the ISSN getters read it directly; without one, they fall back to the collected set or
 * null.
 */
import java.util.HashSet;
import java.util.Set;

import jp.ac.ixteria.db.common.TextUtility;
import jp.ac.ixteria.db.utlf.UTLFException;
import jp.ac.ixteria.edb.EDB;
import jp.ac.ixteria.edb.EdbCaption;
import jp.ac.ixteria.edb.EdbCatalogue;
import jp.ac.ixteria.edb.tuple.EdbMagazine;

class JournalInfo implements Comparable<JournalInfo> {
    EDB edb;
    int idx;
    String title = "";      // MagazineTitle
    Set<String> issnSet = new HashSet<String>();
    EdbCatalogue ca_magazines = new EdbCatalogue();
    EdbMagazine magazine;

    JournalInfo(EDB ec) { this.edb = ec; }
    JournalInfo(EDB ec, String ti) { this(ec); title = ti; }
    JournalInfo(EDB ec, EdbMagazine magazine) {
        this(ec);
        this.magazine = magazine;
        ca_magazines.add(magazine.eid(),magazine);
        if(ca_magazines.size()>0) {
            // Reads the first catalogue entry, which is the magazine just added because the
            // catalogue starts empty.
            EdbMagazine mag = (EdbMagazine)ca_magazines.getObject(0);
            if(mag!=null) {
                EdbCaption cap = mag.getCaption(128);
                title = cap.getMain();
                String issn = mag.getPISSN();
                // Each ISSN is kept only if it passes the ISSN format check; one value given as
                // both print and electronic is stored once.
                if(TextUtility.textIsISSN(issn))
                    if(!issnSet.contains(issn)) issnSet.add(issn);
                issn = mag.getEISSN();
                if(TextUtility.textIsISSN(issn))
                    if(!issnSet.contains(issn)) issnSet.add(issn);
            }
        }
    }

    String getTitle() { return title; }
    String getPISSN() throws UTLFException {
        if(magazine!=null) return magazine.getPISSN();
        // With several ISSNs, HashSet order decides which one is returned.
        for(String issn : issnSet) if(TextUtility.textIsISSN(issn)) return issn;
        return null;
    }
    String getEISSN() throws UTLFException {
        // Without a magazine this returns null even when issnSet holds entries.
        if(magazine!=null) return magazine.getEISSN();
        return null;
    }
    
    /**
     * Case-sensitive String order on titles; two journals with the same title compare as equal.
     */
    public int compareTo(JournalInfo ji) { return title.compareTo(ji.getTitle()); }
}
