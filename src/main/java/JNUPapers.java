/*
 * Builds HTML reports on Scopus papers by national universities: per-university sets of Scopus ids
 * are gathered year by year from the article database, then rendered into a top index page and one
 * folder of pages per university. makeJNU drives the run. It loads optional base info from CSV,
 * fills each university's per-year DocInfo on worker threads, and only after waitForWorkers prints
 * the summary, monthly, subject/area cross-correlation and collaboration tables. Every table works
 * by intersecting (cap) and uniting (cup) these id sets. Cells are filled concurrently, so the
 * shared metric and subject-area caches take their own locks. Rows are laid out on the calling
 * thread with empty cell containers that workers fill later, and each page opened with openJNUPage
 * is finished by closeJNUPage.
 */
import com.elsevier.scopus.ArticleAbstract;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.sql.SQLException;
import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Predicate;

import jp.ac.ixteria.db.common.IOUtility;
import jp.ac.ixteria.db.common.LRUCache;
import jp.ac.ixteria.db.common.PgRDB.*;
import jp.ac.ixteria.db.common.TaskWorkers;
import jp.ac.ixteria.db.common.TextProgress;
import jp.ac.ixteria.db.common.TextUtility;
import jp.ac.ixteria.db.logistics.Logistics;
import jp.ac.ixteria.db.logistics.jnu.JNU;
import jp.ac.ixteria.db.logistics.scopus.ArticleMetrics;
import jp.ac.ixteria.db.logistics.scopus.Subject;
import jp.ac.ixteria.db.logistics.scopus.SubjectArea;
import jp.ac.ixteria.db.logistics.scopus.eid;
import jp.ac.ixteria.db.utlf.UTLFException;
import jp.ac.ixteria.edb.EDB;
import jp.ac.ixteria.edb.EdbDate;
import jp.ac.ixteria.edb.EdbDate2;
import jp.ac.ixteria.edb.EdbDoc.*;
import jp.ac.ixteria.edb.doc.HTML;
import jp.ac.ixteria.edb.works.WorksPage;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVRecord;

import static jp.ac.ixteria.edb.EdbDoc.*;

public class JNUPapers {
    /**
     * Shared by every thread that fills cells, keyed by Scopus id and created with a size argument
     * of 262144 (256*1024). retrieveMetricValues puts the lookup result whether or not it is null.
     */
    static LRUCache<String, ArticleMetrics.Values> metricsCache = new LRUCache<>(256 * 1024);
    /**
     * Checks the cache under its lock, releases the lock for the database lookup, and takes it
     * again to store the result, so lookups for different ids are not serialized behind one
     * another. Two threads missing on the same id at the same moment both query, and the later put
     * replaces the earlier one.
     */
    static ArticleMetrics.Values retrieveMetricValues(String scopusid) {
        synchronized (metricsCache) {
            if (metricsCache.containsKey(scopusid)) {
                return metricsCache.get(scopusid);
            }
        }
        ArticleMetrics.Values values=ArticleMetrics.idHandler.getMetricValues(eid.idHandler.createId(scopusid));
        synchronized (metricsCache) {
            metricsCache.put(scopusid, values);
        }
        return values;
    }

    /**
     * Switches the corresponding-author query in DocInfo.collectInfo. With false, s_docs_corre
     * stays empty, so hasCorrespondence answers false for every id, every 責任 column counts zero,
     * and the cross-correlation merges keep nothing.
     */
    static final boolean CORRESPONDENCE=true;
    /**
     * Supplies the year range and the edb handle; set once in the constructor and not replaced.
     */
    EdbReport reporter;
    EDB edb;

    /**
     * One row of the base-info CSV. no (法人番号) names the folder under AF/ and is the primary sort
     * key in JNUInfo.compareTo. The synthetic all-universities entry uses 0, an empty group and 0
     * researchers.
     */
    static class JNUBaseInfo {
        String name;
        String name_ja;
        int no;
        String group;
        int researchers;
        /**
         * Writes all five fields on a single comma-separated line, ending with a newline.
         */
        void print(PrintStream ps) {
            ps.print("Name: "+name);
            ps.print(", Name(ja): "+name_ja);
            ps.print(", No: "+no);
            ps.print(", Group: "+group);
            ps.print(", Researchers: "+researchers);
            ps.println();
        }
    }
    /**
     * Keyed by the CSV Name column, which makeJNU matches against JNUInfo.id. A later CSV row with
     * the same Name replaces the earlier one.
     */
    HashMap<String, JNUBaseInfo> m_name2jnuBaseInfo = new HashMap<>();

    /**
     * Only read in makeJNU, for the present date and a diagnostic print.
     */
    EdbDate2 targetPeriod;
    /**
     * startYear and endYear are inclusive bounds. Every per-year loop runs from startYear to
     * endYear, and after collection m_year2docInfos holds exactly these keys.
     */
    int startYear;
    int endYear;

    /**
     * Filled in makeJNU, then cut down to universities with base info and re-sorted. The AF pages
     * and the collaboration tables iterate it in that sorted order.
     */
    List<JNUInfo> l_jnuInfos;
    /**
     * Synthetic entry that holds the union of all AFIDs and 法人番号 0.
     */
    JNUInfo allJNUInfo;

    /**
     * Reads a CSV whose first record is the header, and looks columns up by header name, so column
     * order does not matter but each of the five headers must be present. Every value passes
     * through TextUtility.textConversion before parsing. An IOException is printed, and the rows
     * read so far stay in the map.
     */
    void loadJNUBaseInfos(File csv) {
        try (CSVParser parser=new CSVParser(IOUtility.openReader(csv), CSVFormat.DEFAULT.withFirstRecordAsHeader())) {
            for (CSVRecord rec : parser) {
                JNUBaseInfo jnu = new JNUBaseInfo();
                jnu.name = TextUtility.textConversion(rec.get("Name"),false);
                jnu.name_ja = TextUtility.textConversion(rec.get("Name(ja)"),false);
                jnu.no = TextUtility.textToInteger(TextUtility.textConversion(rec.get("法人番号"),false));
                jnu.group = TextUtility.textConversion(rec.get("グループ"),false);
                // Thousands separators are stripped before parsing, so a cell such as 1,234
                // becomes 1234.
                jnu.researchers = TextUtility.textToInteger(TextUtility.textConversion(rec.get("常勤教員数"),false).replaceAll(",",""));
                m_name2jnuBaseInfo.put(jnu.name, jnu);
            }
        } catch (IOException ex) {
            System.err.println(ex);
        }
    }


    /**
     * Takes its years from the report: startYear is the year at index 0 and endYear the year at
     * index getYears()-1. For example, six report years from 2018 give 2018 and 2023.
     */
    JNUPapers(EdbReport rep, EdbDate2 period) {
        reporter = rep;
        edb = reporter.getEDB();
        targetPeriod = period;
        startYear = reporter.y2year(0);
        endYear = reporter.y2year(reporter.getYears() - 1);

        // The base-info CSV is optional. Without it, every university is reported as missing base
        // info and left out of the lists.
        if (EdbReport.opConfig.jnuBaseInfo != null) {
            loadJNUBaseInfos(EdbReport.opConfig.jnuBaseInfo);
        }
    }

    /**
     * Union that always returns a new set: it copies the larger collection and adds the smaller
     * one, so callers may modify the result. A null argument counts as empty, and two nulls give
     * an empty set. Example: {a,b,c} and {c,d} copy the first and add d, giving {a,b,c,d}.
     */
    static Set<String> cup(Collection<String> set1, Collection<String> set2) {
        if (set1 == null && set2 == null) return new HashSet<>();
        if (set2 == null) return new HashSet<>(set1);
        if (set1 == null) return new HashSet<>(set2);
        if (set1.size() > set2.size()) {
            HashSet<String> set = new HashSet<>(set1);
            set.addAll(set2);
            return set;
        } else {
            HashSet<String> set = new HashSet<>(set2);
            set.addAll(set1);
            return set;
        }
    }
    /**
     * Intersection built by copying the smaller collection and keeping only the elements also in
     * the other, so the retainAll pass walks the shorter one. Either argument null gives an empty
     * set, and the result is always a fresh set. Example: {a,b} and {b,c,d} copy {a,b} and keep b.
     */
    static Set<String> cap(Collection<String> set1, Collection<String> set2) {
        if (set1!=null && set2 != null) {
            if (set1.size() < set2.size()) {
                HashSet<String> set = new HashSet<>(set1);
                set.retainAll(set2);
                return set;
            }
            else {
                HashSet<String> set = new HashSet<>(set2);
                set.retainAll(set1);
                return set;
            }
        }
        return new HashSet<>();
    }
    /**
     * Returns a new HashSet of the elements passing docFilter and leaves the source untouched. The
     * three-argument collect is what makes the result a HashSet.
     */
    static Set<String> applyDocFilter(Collection<String> set, Predicate<String> docFilter) {
        return set.stream().filter(docFilter).collect(HashSet::new, HashSet::add, AbstractCollection::addAll);
    }

    /**
     * Holds the sets of Scopus ids for one university (or a merged group) over one year or a year
     * range, plus the subject and area indexes. collectInfo fills a year from the database, and
     * merge folds other DocInfos in for the three-year cross-correlation tables. The membership
     * tests back the per-document filters that createStandardCells applies.
     */
    class DocInfo implements SubjectAreaDocsPicker {
        /**
         * Every document of the year that has at least one author with a queried AFID. The FWCI
         * and TOP buckets are derived from this set. The other sets are filled by queries that
         * also require such an author.
         */
        HashSet<String> s_docs_all = new HashSet<>();
        /**
         * Filled by the query that requires the queried-AFID author to carry the corresponding
         * flag.
         */
        private HashSet<String> s_docs_corre = new HashSet<>();
        /**
         * Filled by the query that pairs the queried-AFID author with an author whose AFID is
         * outside the queried set.
         */
        private HashSet<String> s_docs_ext = new HashSet<>();
        /**
         * Filled by the query that pairs the queried-AFID author with an author whose country is
         * neither Japan nor empty. That second author is not restricted by AFID, so it may be one
         * of the university's own authors.
         */
        private HashSet<String> s_docs_intl = new HashSet<>();

        /**
         * Collaboration sets, filled by queries on a co-author with no AFID in s_AllJNUAFIDs. For
         * dom the co-author's country is Japan; for intl it is neither Japan nor empty. The _corre
         * variants also require that co-author to carry the corresponding flag.
         */
        HashSet<String> s_collab_nonJNU_dom = new HashSet<>();
        HashSet<String> s_collab_nonJNU_dom_corre = new HashSet<>();
        HashSet<String> s_collab_nonJNU_intl = new HashSet<>();
        HashSet<String> s_collab_nonJNU_intl_corre = new HashSet<>();

        /**
         * Maps a subject abbreviation or an area code to its documents. A document is filed under
         * every subject and area listed for it, so counts summed over subjects can exceed the
         * number of documents.
         */
        HashMap<String, Set<String>> m_subject2docs = new HashMap<>();
        HashMap<String, Set<String>> m_area2docs = new HashMap<>();

        /**
         * FWCI threshold buckets filled by accumulate. They nest: every id in s_fwci5 is also in
         * s_fwci4 and so on, down to s_fwci07.
         */
        HashSet<String> s_fwci07 = new HashSet<>();
        HashSet<String> s_fwci1 = new HashSet<>();
        HashSet<String> s_fwci2 = new HashSet<>();
        HashSet<String> s_fwci3 = new HashSet<>();
        HashSet<String> s_fwci4 = new HashSet<>();
        HashSet<String> s_fwci5 = new HashSet<>();
        /**
         * Percentile buckets from v_cb, also nested: s_top1 is contained in s_top5, s_top5 in
         * s_top10, and s_top10 in s_top25.
         */
        HashSet<String> s_top1 = new HashSet<>();
        HashSet<String> s_top5 = new HashSet<>();
        HashSet<String> s_top10 = new HashSet<>();
        HashSet<String> s_top25 = new HashSet<>();

        /**
         * Adds every set of other after filtering it with docFilter, creating missing subject and
         * area keys on the way. This instance's sets are only ever added to, so several merges
         * give a union, and a document kept from two sources counts once.
         */
        void merge(DocInfo other, Predicate<String> docFilter) {
            s_docs_all.addAll(applyDocFilter(other.s_docs_all, docFilter));
            s_docs_corre.addAll(applyDocFilter(other.s_docs_corre, docFilter));
            s_docs_ext.addAll(applyDocFilter(other.s_docs_ext, docFilter));
            s_docs_intl.addAll(applyDocFilter(other.s_docs_intl, docFilter));
            s_collab_nonJNU_dom.addAll(applyDocFilter(other.s_collab_nonJNU_dom, docFilter));
            s_collab_nonJNU_dom_corre.addAll(applyDocFilter(other.s_collab_nonJNU_dom_corre, docFilter));
            s_collab_nonJNU_intl.addAll(applyDocFilter(other.s_collab_nonJNU_intl, docFilter));
            s_collab_nonJNU_intl_corre.addAll(applyDocFilter(other.s_collab_nonJNU_intl_corre, docFilter));
            for (Map.Entry<String, Set<String>> entry : other.m_subject2docs.entrySet()) {
                String key = entry.getKey();
                Set<String> set = m_subject2docs.get(key);
                if (set == null) {
                    m_subject2docs.put(key, set=new HashSet<>());
                }
                set.addAll(applyDocFilter(entry.getValue(), docFilter));
            }
            for (Map.Entry<String, Set<String>> entry : other.m_area2docs.entrySet()) {
                String key = entry.getKey();
                Set<String> set = m_area2docs.get(key);
                if (set == null) {
                    m_area2docs.put(key, set=new HashSet<>());
                }
                set.addAll(applyDocFilter(entry.getValue(), docFilter));
            }
            s_fwci07.addAll(applyDocFilter(other.s_fwci07, docFilter));
            s_fwci1.addAll(applyDocFilter(other.s_fwci1, docFilter));
            s_fwci2.addAll(applyDocFilter(other.s_fwci2, docFilter));
            s_fwci3.addAll(applyDocFilter(other.s_fwci3, docFilter));
            s_fwci4.addAll(applyDocFilter(other.s_fwci4, docFilter));
            s_fwci5.addAll(applyDocFilter(other.s_fwci5, docFilter));
            s_top1.addAll(applyDocFilter(other.s_top1, docFilter));
            s_top5.addAll(applyDocFilter(other.s_top5, docFilter));
            s_top10.addAll(applyDocFilter(other.s_top10, docFilter));
            s_top25.addAll(applyDocFilter(other.s_top25, docFilter));
        }
        /**
         * Folds the years syear to eyear, inclusive, from the picker. getYearDocInfo must return a
         * DocInfo for each year in that range, because each result is read directly.
         */
        void merge(YearlyDocsPicker picker, int syear, int eyear, Predicate<String> docFilter) {
            for (int year=syear; year<=eyear; year++) {
                merge(picker.getYearDocInfo(year), docFilter);
            }
        }
        /**
         * Adds a document to every bucket whose threshold it reaches, which is why the buckets
         * nest. Example: v_fwci 2.5 and v_cb 96.0 land in s_fwci07, s_fwci1, s_fwci2, s_top5,
         * s_top10 and s_top25. A null values record adds nothing.
         */
        void accumulate(String scopusid, ArticleMetrics.Values values) {
            if (values==null) return;
            if (values.v_fwci >= 0.7) s_fwci07.add(scopusid);
            if (values.v_fwci >= 1.0) s_fwci1.add(scopusid);
            if (values.v_fwci >= 2.0) s_fwci2.add(scopusid);
            if (values.v_fwci >= 3.0) s_fwci3.add(scopusid);
            if (values.v_fwci >= 4.0) s_fwci4.add(scopusid);
            if (values.v_fwci >= 5.0) s_fwci5.add(scopusid);
            if (values.v_cb >= 99.0) s_top1.add(scopusid);
            if (values.v_cb >= 95.0) s_top5.add(scopusid);
            if (values.v_cb >= 90.0) s_top10.add(scopusid);
            if (values.v_cb >= 75.0) s_top25.add(scopusid);
        }

        /**
         * These membership tests are passed as filters to applyDocFilter and merge. An id that
         * fails TextUtility.textIsValid answers false before the set is consulted.
         */
        public boolean hasCorrespondence(String scopusid) {
            return TextUtility.textIsValid(scopusid) && s_docs_corre.contains(scopusid);
        }
        public boolean isCollaborationExterior(String scopusid) {
            return TextUtility.textIsValid(scopusid) && s_docs_ext.contains(scopusid);
        }
        public boolean isCollaborationInternational(String scopusid) {
            return TextUtility.textIsValid(scopusid) && s_docs_intl.contains(scopusid);
        }

        /**
         * Looks the subject up by abbreviation, using (Unknown) when it has none. For a known key
         * it returns the stored set itself rather than a copy, so callers must not change it. An
         * unknown key gives a fresh empty set.
         */
        @Override
        public Set<String> getDocsIn(Subject subject) {
            String abbr = subject.getAbbreviation("(Unknown)");
            if (m_subject2docs.containsKey(abbr)) return m_subject2docs.get(abbr);
            return new HashSet<>();
        }

        /**
         * Same lookup by area code, with the same rule: known codes return the live set and
         * unknown codes a new empty one.
         */
        @Override
        public Set<String> getDocsIn(SubjectArea area) {
            String code = area.getCode("(Unknown)");
            if (m_area2docs.containsKey(code)) return m_area2docs.get(code);
            return new HashSet<>();
        }

        /**
         * Documents classified under both subjects. When subject1 equals subject2 this is a copy
         * of the subject's own set, which is how the matrix diagonals are filled.
         */
        @Override
        public Set<String> getDocsInBoth(Subject subject1, Subject subject2) {
            return cap(getDocsIn(subject1), getDocsIn(subject2));
        }

        @Override
        public Set<String> getDocsInBoth(SubjectArea area1, SubjectArea area2) {
            return cap(getDocsIn(area1), getDocsIn(area2));
        }
        /**
         * Runs the queries for one publication year and adds the results to this instance's sets,
         * so calls for different years accumulate. The collaboration queries read the outer
         * s_AllJNUAFIDs, so makeJNU must fill that set before any call. Each of the three query
         * groups sits in its own try block: an SQLException is printed, and the later groups still
         * run.
         */
        void collectInfo(int year, Set<String> s_AFIDs) {
            // All, AF
            try {
                // The abstract and author tables get distinct aliases so the EXISTS subqueries can
                // compare the outer t1 eid with the inner t2 eid as a correlated condition.
                Table t_abstract = ArticleAbstract.extrdb_t_abstract.getTable().as("t1");
                Table t_author = ArticleAbstract.extrdb_t_author.getTable().as("t2");
                Column c_abstract_eid = ArticleAbstract.extrdb_c_eid.of(t_abstract);
                Column c_author_eid = ArticleAbstract.extrdb_c_eid.of(t_author);
                // Year filter shared by these queries. Each query appends to a duplicate, so
                // conditions added for one query do not reach the next.
                Where where0 = new Where(ArticleAbstract.extrdb_c_year.eq(year));
                // Selects the eids of the year for which some author row with the same eid carries
                // one of s_AFIDs.
                s_docs_all.addAll(Logistics.extrdbCluster.select1(new Fields(ArticleAbstract.extrdb_c_eid), new From(t_abstract),
                        where0.duplicate().append(new Condition(
                                new Exists(new From(t_author),
                                        new Where(
                                                c_abstract_eid.eq(c_author_eid),
                                                ArticleAbstract.extrdb_c_afid.in(s_AFIDs)
                                        )
                                )
                        ))
                ));
                // Repeats the base query with the corresponding flag inside the same EXISTS. The
                // flag and the AFID must therefore hold on one author row, not on two different
                // authors.
                if (CORRESPONDENCE) {
                    s_docs_corre.addAll(Logistics.extrdbCluster.select1(new Fields(ArticleAbstract.extrdb_c_eid), new From(t_abstract),
                            where0.duplicate().append(new Condition(
                                    new Exists(new From(t_author),
                                            new Where(
                                                    c_abstract_eid.eq(c_author_eid),
                                                    ArticleAbstract.extrdb_c_afid.in(s_AFIDs),
                                                    ArticleAbstract.extrdb_c_corre.isTrue()
                                            )
                                    )
                            ))
                    ));
                }
                // Pairs an EXISTS for an author inside s_AFIDs with a second EXISTS for an author
                // whose AFID is not in s_AFIDs.
                s_docs_ext.addAll(Logistics.extrdbCluster.select1(new Fields(ArticleAbstract.extrdb_c_eid), new From(t_abstract),
                        where0.duplicate().append(new Condition(
                                new Exists(new From(t_author),
                                        new Where(
                                                c_abstract_eid.eq(c_author_eid),
                                                ArticleAbstract.extrdb_c_afid.in(s_AFIDs)
                                        )
                                ),
                                new Exists(new From(t_author),
                                        new Where(
                                                c_abstract_eid.eq(c_author_eid),
                                                ArticleAbstract.extrdb_c_afid.in(s_AFIDs).negate()
                                        )
                                )
                        ))
                ));
                // An author with an empty country value does not satisfy the second EXISTS, so
                // papers whose other authors have no recorded country are not added here.
                s_docs_intl.addAll(Logistics.extrdbCluster.select1(new Fields(ArticleAbstract.extrdb_c_eid), new From(t_abstract),
                        where0.duplicate().append(new Condition(
                                new Exists(new From(t_author),
                                        new Where(
                                                c_abstract_eid.eq(c_author_eid),
                                                ArticleAbstract.extrdb_c_afid.in(s_AFIDs)
                                        )
                                ),
                                new Exists(new From(t_author),
                                        new Where(
                                                c_abstract_eid.eq(c_author_eid),
                                                ArticleAbstract.extrdb_c_afcountry.neq("Japan"),
                                                ArticleAbstract.extrdb_c_afcountry.neq("")
                                        )
                                )
                        ))
                ));
                // Metric lookups run here, on the collecting thread, for every id in s_docs_all.
                // They go through the shared cache, so later FWCI sums and cross tables reuse the
                // values without querying again.
                for (String scopusid : s_docs_all) {
                    accumulate(scopusid, retrieveMetricValues(scopusid));
                }
            }
            catch (SQLException ex) {ex.printStackTrace(System.err);}
            // Collaboration (Non-AF)
            try {
                Table t_abstract = ArticleAbstract.extrdb_t_abstract.getTable().as("t1");
                Table t_author = ArticleAbstract.extrdb_t_author.getTable().as("t2");
                Column c_abstract_eid = ArticleAbstract.extrdb_c_eid.of(t_abstract);
                Column c_author_eid = ArticleAbstract.extrdb_c_eid.of(t_author);
                Where where0 = new Where(ArticleAbstract.extrdb_c_year.eq(year));

                // One author-side condition object used by all four collaboration queries. It is
                // passed as it is, not duplicated, so it must not be changed between them.
                Where where1 = new Where(
                        c_abstract_eid.eq(c_author_eid),
                        ArticleAbstract.extrdb_c_afid.in(s_AFIDs)
                );

                // domestic, non-JNU
                s_collab_nonJNU_dom.addAll(Logistics.extrdbCluster.select1(new Fields(ArticleAbstract.extrdb_c_eid), new From(t_abstract),
                        where0.duplicate().append(new Condition(
                                new Exists(new From(t_author), where1),
                                new Exists(new From(t_author),
                                        new Where(
                                                c_abstract_eid.eq(c_author_eid),
                                                ArticleAbstract.extrdb_c_afcountry.eq("Japan"),
                                                ArticleAbstract.extrdb_c_afid.in(s_AllJNUAFIDs).negate()
                                        )
                                )
                        ))
                ));
                // Same as the domestic query, except that the corresponding flag is required on
                // the outside co-author rather than on the university's own author.
                s_collab_nonJNU_dom_corre.addAll(Logistics.extrdbCluster.select1(new Fields(ArticleAbstract.extrdb_c_eid), new From(t_abstract),
                        where0.duplicate().append(new Condition(
                                new Exists(new From(t_author), where1),
                                new Exists(new From(t_author),
                                        new Where(
                                                c_abstract_eid.eq(c_author_eid),
                                                ArticleAbstract.extrdb_c_corre.isTrue(),
                                                ArticleAbstract.extrdb_c_afcountry.eq("Japan"),
                                                ArticleAbstract.extrdb_c_afid.in(s_AllJNUAFIDs).negate()
                                        )
                                )
                        ))
                ));

                // international, non-JNU
                s_collab_nonJNU_intl.addAll(Logistics.extrdbCluster.select1(new Fields(ArticleAbstract.extrdb_c_eid), new From(t_abstract),
                        where0.duplicate().append(new Condition(
                                new Exists(new From(t_author), where1),
                                new Exists(new From(t_author),
                                        new Where(
                                                c_abstract_eid.eq(c_author_eid),
                                                ArticleAbstract.extrdb_c_afid.in(s_AllJNUAFIDs).negate(),
                                                ArticleAbstract.extrdb_c_afcountry.neq("Japan"),
                                                ArticleAbstract.extrdb_c_afcountry.neq("")
                                        )
                                )
                        ))
                ));
                // International counterpart with the corresponding flag on the outside co-author;
                // the country must again be neither Japan nor empty.
                s_collab_nonJNU_intl_corre.addAll(Logistics.extrdbCluster.select1(new Fields(ArticleAbstract.extrdb_c_eid), new From(t_abstract),
                        where0.duplicate().append(new Condition(
                                new Exists(new From(t_author), where1),
                                new Exists(new From(t_author),
                                        new Where(
                                                c_abstract_eid.eq(c_author_eid),
                                                ArticleAbstract.extrdb_c_corre.isTrue(),
                                                ArticleAbstract.extrdb_c_afid.in(s_AllJNUAFIDs).negate(),
                                                ArticleAbstract.extrdb_c_afcountry.neq("Japan"),
                                                ArticleAbstract.extrdb_c_afcountry.neq("")
                                        )
                                )
                        ))
                ));
            }
            catch (SQLException ex) {ex.printStackTrace(System.err);}
            // Area
            try {
                // Reads the subject/area classification rows themselves. They are restricted to
                // documents of this year that have an author with one of s_AFIDs, and each row is
                // one (eid, subject, area) entry.
                Table t_area = ArticleAbstract.extrdb_t_area.getTable().as("t1");
                Table t_abstract = ArticleAbstract.extrdb_t_abstract.getTable().as("t2");
                Table t_author = ArticleAbstract.extrdb_t_author.getTable().as("t3");
                Column c_abstract_eid = ArticleAbstract.extrdb_c_eid.of(t_abstract);
                Column c_author_eid = ArticleAbstract.extrdb_c_eid.of(t_author);
                Column c_area_eid = ArticleAbstract.extrdb_c_eid.of(t_area);
                for (List<String> result : Logistics.extrdbCluster.select(new Fields(ArticleAbstract.extrdb_c_eid, ArticleAbstract.extrdb_c_subject, ArticleAbstract.extrdb_c_area), new From(t_area),
                        new Where(
                                new Condition(
                                        new Exists(new From(t_abstract), new Where(c_area_eid.eq(c_abstract_eid), ArticleAbstract.extrdb_c_year.eq(year))),
                                        new Exists(new From(t_author), new Where(c_area_eid.eq(c_author_eid), ArticleAbstract.extrdb_c_afid.in(s_AFIDs)))
                                )
                        )
                )) {
                    // Rows shorter than three columns are skipped. A row with a valid id but a
                    // blank subject still files its area, and a blank area still files its
                    // subject.
                    if (result.size() < 3) continue;
                    int n = 0;
                    String scopusid = result.get(n++);
                    String subject = result.get(n++);
                    String area = result.get(n++);
                    if (!TextUtility.textIsValid(scopusid)) continue;
                    if (TextUtility.textIsValid(subject)) {
                        Set<String> set = m_subject2docs.get(subject);
                        if (set == null) {
                            m_subject2docs.put(subject, set = new HashSet<>());
                        }
                        set.add(scopusid);
                    }
                    if (TextUtility.textIsValid(area)) {
                        Set<String> set = m_area2docs.get(area);
                        if (set == null) {
                            m_area2docs.put(area, set = new HashSet<>());
                        }
                        set.add(scopusid);
                    }
                }
            }
            catch (SQLException ex) {ex.printStackTrace(System.err);}
        }
    }

    /**
     * One university. Its AFIDs, AUIDs, id and name come from JNU.Info, baseInfo from the CSV, and
     * m_year2docInfos from collectInfo. The SubjectAreaDocsPicker methods unite all years, while
     * getYearDocInfo hands single years to merge.
     */
    class JNUInfo extends JNU.Info implements SubjectAreaDocsPicker, YearlyDocsPicker, Comparable<JNUInfo> {
        AF af;

        /**
         * Set by AF.createPage when the university's index page is opened.
         */
        WorksPage mainPage;
        JNUBaseInfo baseInfo;
        /**
         * After collectInfo the keys are startYear..endYear. Readers call get(year) without a null
         * check, so collection must have finished first.
         */
        HashMap<Integer, DocInfo> m_year2docInfos = new HashMap<>();

        @Override
        public int compareTo(JNUInfo other) {
            int v;
            if (other != null) {
                if ((v = this.baseInfo.no - other.baseInfo.no) != 0) return v;
            }
            return this.id.compareTo(other.id);
        }

        /**
         * Stores each DocInfo in the map before filling it. The years are queried one after
         * another on the thread that calls this method.
         */
        void collectInfo() {
            for (int year = startYear; year <= endYear; ++year) {
                DocInfo docInfo = new DocInfo();
                m_year2docInfos.put(year, docInfo);
                docInfo.collectInfo(year, s_AFIDs);
            }
        }

        @Override
        public DocInfo getYearDocInfo(int year) {
            return m_year2docInfos.get(year);
        }

        @Override
        public Set<String> getDocsIn(Subject subject) {
            // Union over every year of the period, starting from an empty set; a document listed
            // in several years counts once.
            Set<String> set = new HashSet<>();
            for (int year = startYear; year <= endYear; ++year) {
                set = cup(set, m_year2docInfos.get(year).getDocsIn(subject));
            }
            return set;
        }

        @Override
        public Set<String> getDocsIn(SubjectArea area) {
            Set<String> set = new HashSet<>();
            for (int year = startYear; year <= endYear; ++year) {
                set = cup(set, m_year2docInfos.get(year).getDocsIn(area));
            }
            return set;
        }

        @Override
        public Set<String> getDocsInBoth(Subject subject1, Subject subject2) {
            return cap(getDocsIn(subject1), getDocsIn(subject2));
        }

        @Override
        public Set<String> getDocsInBoth(SubjectArea area1, SubjectArea area2) {
            return cap(getDocsIn(area1), getDocsIn(area2));
        }

        /**
         * True if any year's DocInfo lists the id among its corresponding documents. It serves as
         * the merge filter, so the cross-correlation tables keep only papers with a corresponding
         * author at this university.
         */
        public boolean hasCorrespondence(String scopusid) {
            for (DocInfo docInfo : m_year2docInfos.values()) {
                if (docInfo.hasCorrespondence(scopusid)) return true;
            }
            return false;
        }

        public boolean isCollaborationExterior(String scopusid) {
            for (DocInfo docInfo : m_year2docInfos.values()) {
                if (docInfo.isCollaborationExterior(scopusid)) return true;
            }
            return false;
        }

        public boolean isCollaborationInternational(String scopusid) {
            for (DocInfo docInfo : m_year2docInfos.values()) {
                if (docInfo.isCollaborationInternational(scopusid)) return true;
            }
            return false;
        }
    }
    /**
     * Union of every university's AFIDs, including universities later dropped for missing base
     * info. It decides who counts as an outside co-author in the collaboration queries.
     */
    HashSet<String> s_AllJNUAFIDs = new HashSet<>();

    /**
     * Fallback text for subjects or areas without an abbreviation, code or name, and the marker
     * used in link-page names when no subject or area applies.
     */
    static final String SpecialValue_Unknown = "(Unknown)";
    static final String SpecialValue_ALL = "(ALL)";

    /**
     * Accepts any id that TextUtility.textIsValid accepts.
     */
    static boolean docFilterAll(String scopusid) {
        return TextUtility.textIsValid(scopusid);
    }

    /**
     * The steps must keep this order. Page setup comes first, then the AFID union and base-info
     * match, then parallel collection, then the index tables, the per-university pages and the
     * remaining index tables. Every table built from l_jnuInfos reads DocInfos that the collection
     * step completed through waitForWorkers. Pages are written with delayed writing, and
     * waitWriters is called before egEnd.
     */
    void makeJNU() throws UTLFException, UnsupportedEncodingException, IOException {

        // Create Report
        WorksPage.setStyleSheet(new File("../css/report.css"));
        WorksPage.setJavaScript(new File("../js/report.js"));
        WorksPage.initialize(EdbReport.opConfig.dstdir);
        WorksPage.setGlobalUSSOutputMask(65);
        WorksPage.setDelayWrite(true);
        edb.egBegin();
        edb.setPresent(new EdbDate(targetPeriod.getDateTo().year(), 5, 1).intValue());
        System.err.println(targetPeriod);

        WorksPage page = new WorksPage(edb, "index");
        // No other part of the report can be written without the index page, so a failed open ends
        // the run through usage_and_exit(1).
        if (!openJNUPage(page, "JNU Papers (Scopus) " + startYear + "-" + endYear, WorksPage.F_HTML, WorksPage.F_USS)) reporter.usage_and_exit(1);

        // Collect Artilce Info.
        l_jnuInfos = JNU.getJNUList(JNUInfo::new);
        // s_AllJNUAFIDs is complete before any query runs, because DocInfo.collectInfo reads it. A
        // university without a base-info match is reported on stderr.
        for (JNUInfo jnu : l_jnuInfos) {
            s_AllJNUAFIDs.addAll(jnu.s_AFIDs);
            jnu.baseInfo = m_name2jnuBaseInfo.get(jnu.id);
            if (jnu.baseInfo == null) {
                System.err.println("ID: " + jnu.id + " not found baseInfo.");
            }
        }
        // Without base info there is no 法人番号 for the AF folder and the order, so such a
        // university is left out of the lists; its AFIDs still count as a national university's.
        l_jnuInfos.removeIf(jnu -> jnu.baseInfo == null);
        // Synthetic all-universities entry carrying the full AFID union and 法人番号 0. It is not
        // added to l_jnuInfos, so it gets no AF page.
        allJNUInfo = new JNUInfo();
        allJNUInfo.baseInfo = new JNUBaseInfo();
        allJNUInfo.baseInfo.name = "(All Japan National Universities)";
        allJNUInfo.baseInfo.name_ja = "（全国立大学）";
        allJNUInfo.baseInfo.no = 0;
        allJNUInfo.baseInfo.group = "";
        allJNUInfo.baseInfo.researchers = 0;
        allJNUInfo.id = "(All Japan National Universities)";
        allJNUInfo.name = "（全国立大学）";
        allJNUInfo.s_AFIDs.addAll(s_AllJNUAFIDs);
        // Page builders are attached after the base-info filter, so only listed universities get
        // an AF folder.
        for (JNUInfo jnu : l_jnuInfos) {
            jnu.af = new AF(jnu);
        }

        // The TreeSet sorts by compareTo, which is 法人番号 first and then id. Entries that compare
        // equal are dropped. Every element has a baseInfo here.
        l_jnuInfos = new ArrayList<>(new TreeSet<>(l_jnuInfos));
        {
            // Collect Artilce Info.
            TaskWorkers workers = new TaskWorkers(8);
            // Progress is counted as workers are started, not as they finish.
            TextProgress tprog = new TextProgress(System.err, 4, 16);
            tprog.begin();
            // Each worker fills one university's own DocInfos. The only state they share is the
            // metrics cache, which is locked.
            for (JNUInfo info : l_jnuInfos) {
                workers.startWorker(info::collectInfo);
                tprog.incrementAndGet();
            }
            workers.waitForWorkers();
            tprog.end();
        }

        // JNU List
        {
            String title = "JNU-List";
            String divId = "JNU-List";
            page.print(WorksPage.F_HTML, createHeading(2, title).add(WorksAbs.createExpander("block-"+divId, "block", true)));
            System.err.println(title);

            Container container = new Container();
            // Each link points to AF/<法人番号>/, the folder AF.createPage writes for that university.
            for (JNUInfo info : l_jnuInfos) {
                container.add(
                        new Text("【"),
                        new Text(info.name).linkTo("AF/" + info.baseInfo.no + "/", HTML.Attr.Target_blank),
                        new Text("】"),
                        RawText.NewLine
                );
            }
            page.print(container.enclosedBy(CT.Division, HTML.Attr.v_id("block-" + divId), HTML.Attr.Class_contents));
        }

        // JNU Information
        {
            String title = "JNU-Information";
            String divId = "JNU-Information";
            page.print(WorksPage.F_HTML, createHeading(2, title).add(WorksAbs.createExpander("block-"+divId, "block", false)));
            System.err.println(title);

            Container table = createTable(new HTML.Attr("border", "1"), HTML.Attr.Width_p100, new HTML.Attr("cellspacing", "0"), TextSize.p90);
            table.add(createTableTitle(title));
            {
                Container row = createTableRow();
                row.add(
                        createCell("ID", HTML.Style.Display_none),
                        createCell("Name"),
                        createCell("法人番号"),
                        createCell("グループ"),
                        createCell("常勤教員数"),
                        createCell("#AFIDs"),
                        createCell("#AUIDs"),
                        createCell("年")
                );
                // The header takes the StandardCells labels in array order, and
                // createStandardCells fills the rows in the same order.
                for (StandardCell sc : StandardCells) {row.add(createCell(sc.getName()));}
                table.add(row.enclosedBy(CT.TableHead));
            }
            Container body=createTableBody();
            TaskWorkers workers = new TaskWorkers(32);
            TextProgress tprog = new TextProgress(System.err, 16, 64);
            tprog.begin();
            // Each row gets its eight identity cells on this thread, then a worker appends the 23
            // standard cells. The row is already in the body, so rows stay in university and year
            // order whichever worker finishes first.
            for (JNUInfo info0 : l_jnuInfos) {
                for (int year = startYear; year <= endYear; ++year) {
                    Container row = createTableRow();
                    body.add(row);

                    DocInfo docInfo0 = info0.m_year2docInfos.get(year);
                    row.add(
                            createCell(info0.id, HTML.Style.Display_none),
                            createCell(new Text(info0.name).linkTo("AF/" + info0.baseInfo.no + "/", HTML.Attr.Target_blank)),
                            createCell(new IntegerText(info0.baseInfo.no), TextAlign.Right),
                            createCell(info0.baseInfo.group, TextAlign.Center),
                            createCell(new IntegerText(info0.baseInfo.researchers), TextAlign.Right),
                            createCell(new IntegerText(info0.s_AFIDs.size()), TextAlign.Right),
                            createCell(new IntegerText(info0.s_AUIDs.size()), TextAlign.Right),
                            createCell(new IntegerText(year), CellType.Header)
                    );
                    // docInfo0 is handed to the worker as its argument. null is passed for the
                    // divider and the link page, so the counts are whole numbers without Scopus
                    // links.
                    workers.startWorker(docInfo -> row.add(createStandardCells(docInfo, docInfo.s_docs_all, null, null, "")), docInfo0);
                    tprog.incrementAndGet();
                }
            }
            // The all-universities rows build a fresh DocInfo per year here on the main thread,
            // querying with the whole AFID union. The #AUIDs cell and the base-info cells stay
            // blank.
            for (int year = startYear; year <= endYear; ++year) {
                Container row = createTableRow();
                body.add(row);

                DocInfo docInfo0 = new DocInfo();
                docInfo0.collectInfo(year, s_AllJNUAFIDs);
                row.add(
                        createCell("", HTML.Style.Display_none),
                        createCell(new Text("（全国立大学）")),
                        BlankCell,
                        BlankCell,
                        BlankCell,
                        createCell(new IntegerText(s_AllJNUAFIDs.size()), TextAlign.Right),
                        BlankCell,
                        createCell(new IntegerText(year), CellType.Header)
                );
                workers.startWorker(docInfo -> row.add(createStandardCells(docInfo, docInfo.s_docs_all, null, null, "")), docInfo0);
                tprog.incrementAndGet();
            }
            workers.waitForWorkers();
            tprog.end();

            table.add(body);
            page.print(table.enclosedBy(CT.Division, HTML.Attr.v_id("block-" + divId), HTML.Attr.Class_contents, HTML.Style.Display_none));
        }
        System.err.println("Each Affiliations");

        // Builds the per-university pages four at a time. Each AF writes its own folder and its
        // own link pages, and the tables inside start their own worker pools.
        TaskWorkers workers = new TaskWorkers(4);
        TextProgress tprog = new TextProgress(System.err, 2, 8);
        tprog.begin();
        for (JNUInfo jnu : l_jnuInfos) {
            workers.startWorker(jnu.af::createPage);
            tprog.incrementAndGet();
        }
        workers.waitForWorkers();
        tprog.end();

        // A Month Documents
        {
            String title = "Month-Documents";
            String divId = "month-documents";
            page.print(WorksPage.F_HTML, createHeading(2, title).add(WorksAbs.createExpander("block-"+divId, "block", false)));
            System.err.println(title);


            Container table = createTable(new HTML.Attr("border", "1"), HTML.Attr.Width_p100, new HTML.Attr("cellspacing", "0"), TextSize.p90);
            table.add(createTableTitle(title));
            Container row = createTableRow()
                    .add(
                            createCell("ID", HTML.Style.Display_none),
                            createCell("Name"),
                            createCell("法人番号"),
                            createCell("グループ"),
                            createCell("常勤教員数")
                    );
            // Zero-pads the month by prefixing 00 and keeping the last two characters: m=3 gives
            // 003, then 03, then 2020-03 for the year 2020. getMonthDocs builds the same string.
            for (int year = startYear; year <= endYear; ++year) {
                for (int m = 1; m <= 12; ++m) {
                    String month = "00"+m;
                    month = month.substring(month.length()-2);
                    month = year+"-"+month;
                    row.add(createCell(month));
                }
            }
            table.add(row.enclosedBy(CT.TableHead));


            Container body=createTableBody();
            TaskWorkers workers1 = new TaskWorkers(32);
            TextProgress tprog1 = new TextProgress(System.err, 1024, 4096);
            tprog1.begin();
            // Every month cell is a duplicate of this right-aligned template, so each worker
            // writes into its own container.
            Container cell_template = createCell(TextAlign.Right);
            for (JNUInfo info : l_jnuInfos) {
                row = createTableRow();
                body.add(row);
                row.add(
                        createCell(info.id, HTML.Style.Display_none),
                        createCell(new Text(info.name).linkTo("AF/" + info.baseInfo.no + "/", HTML.Attr.Target_blank)),
                        createCell(new IntegerText(info.baseInfo.no), TextAlign.Right),
                        createCell(info.baseInfo.group, TextAlign.Center),
                        createCell(new IntegerText(info.baseInfo.researchers), TextAlign.Right)
                );
                for (int y = startYear; y <= endYear; ++y) {
                    for (int m = 1; m <= 12; ++m) {
                        Container cell;
                        row.add(cell=cell_template.duplicate());
                        // y and m change in the loops, so the lambda cannot capture them. The
                        // cell, the year, the month and the AFID set are handed to startWorker as
                        // arguments instead.
                        workers1.startWorker((c, year, month, s_afids) -> {
                            int docs=getMonthDocs(s_afids, year, month);
                            c.add(new IntegerText(docs));
                        }, cell, y, m, info.s_AFIDs);
                        tprog1.incrementAndGet();
                    }
                }
            }
            row = createTableRow();
            body.add(row);
            row.add(
                    createCell("(ALL)", HTML.Style.Display_none),
                    createCell("(全国立大学)")
            );
            // Three blanks stand in for 法人番号, グループ and 常勤教員数, which keeps the month cells under
            // their headers.
            row.repeatAdd(3, BlankCell);
            for (int y = startYear; y <= endYear; ++y) {
                for (int m = 1; m <= 12; ++m) {
                    Container cell;
                    row.add(cell=cell_template.duplicate());
                    workers1.startWorker((c, year, month, s_afids) -> {
                        int docs=getMonthDocs(s_afids, year, month);
                        c.add(new IntegerText(docs));
                    }, cell, y, m, s_AllJNUAFIDs);
                    tprog1.incrementAndGet();
                }
            }
            workers1.waitForWorkers();
            tprog1.end();

            table.add(body);
            page.print(table.enclosedBy(CT.Division, HTML.Attr.v_id("block-" + divId), HTML.Attr.Class_contents, HTML.Style.Display_none));
        }

        // Subject, Area Cross-Correlation
        for (int i=0; i<2; ++i) {
            // Two fixed three-year windows. With startYear 2018, i=0 gives 2018-2020 and i=1 gives
            // 2021-2023. merge reads every year of both windows.
            int syear = startYear  +   i * 3;
            int eyear = startYear  +  (i + 1) * 3 - 1;

            System.err.println("Making Data for Subject & Area Cross-Correlation (" +syear + "-" + eyear + ")");

            DocInfo subjectAreaDocs = new DocInfo();
            for (JNUInfo jnuInfo : l_jnuInfos) {
                // Each university contributes only the documents where it holds a corresponding
                // author. A paper with corresponding authors at two universities is still a single
                // element of the merged sets.
                subjectAreaDocs.merge(jnuInfo, syear, eyear, jnuInfo::hasCorrespondence);
            }

            String title = "Subject-CC (" +syear + "-" + eyear + ")";
            String divId = "subject-cc-"+syear + "-" + eyear;
            page.print(WorksPage.F_HTML, createHeading(2, title).add(WorksAbs.createExpander("block-"+divId, "block", false)));
            System.err.println(title);

            page.print(createSubjectCorrelationTable(title, subjectAreaDocs, CrossMode.DOCs, System.err).enclosedBy(CT.Division, HTML.Attr.v_id("block-" + divId), HTML.Attr.Class_contents, HTML.Style.Display_none));

            title = "Subject-CC(FWCI) (" +syear + "-" + eyear + ")";
            divId = "subject-cc-FWCI-" + syear + "-" + eyear;
            page.print(WorksPage.F_HTML, createHeading(2, title).add(WorksAbs.createExpander("block-"+divId, "block", false)));
            System.err.println(title);

            page.print(createSubjectCorrelationTable(title, subjectAreaDocs, CrossMode.FWCI, System.err).enclosedBy(CT.Division, HTML.Attr.v_id("block-" + divId), HTML.Attr.Class_contents, HTML.Style.Display_none));

            title = "Area-CC (" +syear + "-" + eyear + ")";
            divId = "area-cc-" + syear + "-" + eyear;
            page.print(WorksPage.F_HTML, createHeading(2, title).add(WorksAbs.createExpander("block-"+divId, "block", false)));
            System.err.println(title);

            page.print(createAreaCorrelationTable(title, subjectAreaDocs, CrossMode.DOCs, System.err).enclosedBy(CT.Division, HTML.Attr.v_id("block-" + divId), HTML.Attr.Class_contents, HTML.Style.Display_none));

            title = "Area-CC(FWCI) (" +syear + "-" + eyear + ")";
            divId = "area-cc-FWCI-" + syear + "-" + eyear;
            page.print(WorksPage.F_HTML, createHeading(2, title).add(WorksAbs.createExpander("block-"+divId, "block", false)));
            System.err.println(title);

            page.print(createAreaCorrelationTable(title, subjectAreaDocs, CrossMode.FWCI, System.err).enclosedBy(CT.Division, HTML.Attr.v_id("block-" + divId), HTML.Attr.Class_contents, HTML.Style.Display_none));

        }

        // Collaboration
        {
            String title = "共同著作";
            String divId = "Collaboration";
            page.print(WorksPage.F_HTML, createHeading(2, title).add(WorksAbs.createExpander("block-"+divId, "block", false)));
            System.err.println(title);
            // The two booleans choose the sets being crossed. hasCorre1 limits the row university
            // to its corresponding-author documents, and hasCorre2 does the same for the column
            // side. The six blocks cover all, one-side and both-side correspondence, each counted
            // and FWCI-summed.
            Container table = makeCollaborationTable(l_jnuInfos, title, startYear, endYear, CrossMode.DOCs, false, false);
            page.print(table.enclosedBy(CT.Division, HTML.Attr.v_id("block-" + divId), HTML.Attr.Class_contents, HTML.Style.Display_none));
        }

        // Collaboration(FWCI)
        {
            String title = "共同著作(FWCI)";
            String divId = "Collaboration-FWCI";
            page.print(WorksPage.F_HTML, createHeading(2, title).add(WorksAbs.createExpander("block-"+divId, "block", false)));
            System.err.println(title);
            Container table = makeCollaborationTable(l_jnuInfos, title, startYear, endYear, CrossMode.FWCI, false, false);
            page.print(table.enclosedBy(CT.Division, HTML.Attr.v_id("block-" + divId), HTML.Attr.Class_contents, HTML.Style.Display_none));
        }

        // Collaboration(Correspondence)
        {
            String title = "共同著作(責任)";
            String divId = "Collaboration-Correspondence";
            page.print(WorksPage.F_HTML, createHeading(2, title).add(WorksAbs.createExpander("block-"+divId, "block", false)));
            System.err.println(title);
            Container table = makeCollaborationTable(l_jnuInfos, title, startYear, endYear, CrossMode.DOCs, true, false);
            page.print(table.enclosedBy(CT.Division, HTML.Attr.v_id("block-" + divId), HTML.Attr.Class_contents, HTML.Style.Display_none));
        }

        // Collaboration(Correspondence-FWCI)
        {
            String title = "共同著作(責任)(FWCI)";
            String divId = "Collaboration-Correspondence-FWCI";
            page.print(WorksPage.F_HTML, createHeading(2, title).add(WorksAbs.createExpander("block-"+divId, "block", false)));
            System.err.println(title);
            Container table = makeCollaborationTable(l_jnuInfos, title, startYear, endYear, CrossMode.FWCI, true, false);
            page.print(table.enclosedBy(CT.Division, HTML.Attr.v_id("block-" + divId), HTML.Attr.Class_contents, HTML.Style.Display_none));
        }

        // Collaboration(Both-Correspondence)
        {
            String title = "共同著作(責任×責任)";
            String divId = "Collaboration-BothCorrespondence";
            page.print(WorksPage.F_HTML, createHeading(2, title).add(WorksAbs.createExpander("block-"+divId, "block", false)));
            System.err.println(title);
            Container table = makeCollaborationTable(l_jnuInfos, title, startYear, endYear, CrossMode.DOCs, true, true);
            page.print(table.enclosedBy(CT.Division, HTML.Attr.v_id("block-" + divId), HTML.Attr.Class_contents, HTML.Style.Display_none));
        }

        // Collaboration(Both-Correspondence-FWCI)
        {
            String title = "共同著作(責任×責任)(FWCI)";
            String divId = "Collaboration-BothCorrespondence-FWCI";
            page.print(WorksPage.F_HTML, createHeading(2, title).add(WorksAbs.createExpander("block-"+divId, "block", false)));
            System.err.println(title);
            Container table = makeCollaborationTable(l_jnuInfos, title, startYear, endYear, CrossMode.FWCI, true, true);
            page.print(table.enclosedBy(CT.Division, HTML.Attr.v_id("block-" + divId), HTML.Attr.Class_contents, HTML.Style.Display_none));
        }

        // Closes the index page before waiting on the delayed writers.
        closeJNUPage(page);

        WorksPage.waitWriters();
        edb.egEnd();
    }

    /**
     * Square matrix over Subject.getList(). Cell (s1,s2) measures the documents classified under
     * both subjects, each divided by the number of subjects it belongs to. Example: a paper under
     * three subjects adds 1/3 to every cell that pairs two of them, including the diagonal cells.
     * The method returns only after waitForWorkers, so every cell is filled.
     */
    Content createSubjectCorrelationTable(String title, SubjectAreaDocsPicker subjectAreaDocs, CrossMode cm, PrintStream out) {
        Container table = createTable(new HTML.Attr("border", "1"), HTML.Attr.Width_p100, new HTML.Attr("cellspacing", "0"), TextSize.p90);
        table.add(createTableTitle(title));

        Container row = createTableRow()
                .add(
                        createCell("Subject(Name)"),
                        createCell("Subject"),
                        createCell("Area(Name)"),
                        createCell("Area"),
                        createCell(""+cm)
                );
        for (Subject subject : Subject.getList()) row.add(createCell(subject.getAbbreviation( SpecialValue_Unknown)));
        table.add(row.enclosedBy(CT.TableHead));

        TaskWorkers workers = new TaskWorkers(16);
        workers.setWorkerKeepAlive(true);
        workers.setWorkerAsDaemon(true);

        TextProgress tprog = new TextProgress(out, 32, 128);
        tprog.begin();
        Container body=createTableBody();
        Container cell_template = createCell(TextAlign.Right);

        for (Subject subject1 : Subject.getList()) {
            body.add(row=createTableRow());
            row.add(createStandardSubjectAreaCells(subject1, null, true));
            Container cell;
            row.add(cell=cell_template.duplicate());
            // This first value cell measures the row subject's documents without division, so it
            // is not the sum of the row's matrix cells.
            workers.startWorker(c -> c.add(createCrossContent(subjectAreaDocs.getDocsIn(subject1), cm, null)), cell);
            for (Subject subject2 : Subject.getList()) {
                row.add(cell=cell_template.duplicate());
                // subject1 and subject2 are loop variables of enhanced for loops, so each
                // iteration's lambda captures its own pair.
                workers.startWorker(c -> c.add(createCrossContent(subjectAreaDocs.getDocsInBoth(subject1, subject2), cm, JNUPapers::howManySubjectsContains)), cell);
                tprog.incrementAndGet();
            }
        }
        workers.waitForWorkers();
        tprog.end();

        table.add(body);
        return table;
    }

    /**
     * Same layout as the subject table, with one row and one column for each area of every
     * subject, so the cell count is the square of the total area count. A paper classified in two
     * areas adds 1/2 to each pair cell.
     */
    Content createAreaCorrelationTable(String title, SubjectAreaDocsPicker subjectAreaDocs, CrossMode cm, PrintStream out) {
        Container table = createTable(new HTML.Attr("border", "1"), HTML.Attr.Width_p100, new HTML.Attr("cellspacing", "0"), TextSize.p90);
        table.add(createTableTitle(title));

        Container row = createTableRow()
                .add(
                        createCell("Subject(Name)"),
                        createCell("Subject"),
                        createCell("Area(Name)"),
                        createCell("Area"),
                        createCell(""+cm)
                );
        for (Subject subject : Subject.getList()) {
            for (SubjectArea area : subject.getAreas()) {
                row.add(createCell(area.getCode(SpecialValue_Unknown)));
            }
        }
        table.add(row.enclosedBy(CT.TableHead));

        TaskWorkers workers = new TaskWorkers(16);
        workers.setWorkerKeepAlive(true);
        workers.setWorkerAsDaemon(true);

        TextProgress tprog = new TextProgress(out, 4*1024, 16*1024);
        tprog.begin();
        Container body=createTableBody();
        Container cell_template = createCell(TextAlign.Right);
        for (Subject subject1 : Subject.getList()) {
            for (SubjectArea area1 : subject1.getAreas()) {
                body.add(row=createTableRow());
                row.add(createStandardSubjectAreaCells(subject1, area1, true));
                Container cell;
                row.add(cell=cell_template.duplicate());
                workers.startWorker(c -> c.add(createCrossContent(subjectAreaDocs.getDocsIn(area1), cm, null)), cell);
                for (Subject subject2 : Subject.getList()) {
                    for (SubjectArea area2 : subject2.getAreas()) {
                        row.add(cell=cell_template.duplicate());
                        workers.startWorker(c -> c.add(createCrossContent(subjectAreaDocs.getDocsInBoth(area1, area2), cm, JNUPapers::howManyAreasContains)), cell);
                        tprog.incrementAndGet();
                    }
                }
            }
        }
        workers.waitForWorkers();
        tprog.end();

        table.add(body);
        return table;
    }

    /**
     * DOCs counts documents and FWCI sums their FWCI values. The constant's name is printed in the
     * header cell above the per-row totals.
     */
    enum CrossMode {
        DOCs,
        FWCI
    }

    /**
     * Rows are university-by-year, and the columns are every university plus the domestic and
     * foreign outside partners. Cell (u1,u2) measures the intersection of u1's and u2's sets for
     * that year, and the diagonal is left blank. The startYear and endYear parameters shadow the
     * fields with the same names.
     */
    Container makeCollaborationTable(List<JNUInfo> l_jnus, String title, int startYear, int endYear, CrossMode cm, boolean hasCorre1, boolean hasCorre2) {
        Container table = createTable(new HTML.Attr("border", "1"), HTML.Attr.Width_p100, new HTML.Attr("cellspacing", "0"), TextSize.p90);
        table.add(createTableTitle(title));
        Container row = createTableRow();
        row.add(createCell("ID", HTML.Style.Display_none));
        row.add(createCell("Name"));
        row.add(createCell("年"));
        for (JNUInfo jnu : l_jnus) {
            row.add(createCell(new Text(jnu.name).linkTo("AF/" + jnu.baseInfo.no + "/", HTML.Attr.Target_blank)));
        }
        row.add(createCell("他(国内)"));
        row.add(createCell("他(外国)"));
        table.add(row.enclosedBy(CT.TableHead));
        Container body=createTableBody();

        TaskWorkers workers = new TaskWorkers(16);
        workers.setWorkerKeepAlive(true);
        workers.setWorkerAsDaemon(true);

        TextProgress tprog = new TextProgress(System.err, 1024, 4096);
        tprog.begin();

        for (JNUInfo jnu1 : l_jnus) {
            Container cell_template = createCell(TextAlign.Right);
            for (int year0 = startYear; year0 <= endYear; ++year0) {
                row = createTableRow();
                body.add(row);
                row.add(createCell(jnu1.id, CellType.Header, HTML.Style.Display_none));
                row.add(createCell(new Text(jnu1.name).linkTo("AF/" + jnu1.baseInfo.no + "/", HTML.Attr.Target_blank), CellType.Header));
                row.add(createCell(new IntegerText(year0), CellType.Header));

                // All, AF
                Table t_abstract = ArticleAbstract.extrdb_t_abstract.getTable().as("t1");
                Table t_author = ArticleAbstract.extrdb_t_author.getTable().as("t2");
                Column c_abstract_eid = ArticleAbstract.extrdb_c_eid.of(t_abstract);
                Column c_author_eid = ArticleAbstract.extrdb_c_eid.of(t_author);
                Where where0 = new Where(ArticleAbstract.extrdb_c_year.eq(year0));
                Where where1 = new Where(
                        c_abstract_eid.eq(c_author_eid),
                        ArticleAbstract.extrdb_c_afid.in(jnu1.s_AFIDs)
                );
                if (hasCorre1) {
                    where1.append(ArticleAbstract.extrdb_c_corre.isTrue());
                }
                // set1 and set2 are the live DocInfo sets, not copies. The workers only read them,
                // through cap, which builds new sets.
                DocInfo docInfo1 = jnu1.m_year2docInfos.get(year0);
                HashSet<String> set1 = (hasCorre1) ? docInfo1.s_docs_corre : docInfo1.s_docs_all;

                for (JNUInfo jnu2 : l_jnus) {
                    if (jnu1 == jnu2) {
                        row.add(BlankCell);
                        continue;
                    }
                    Container cell;
                    row.add(cell=cell_template.duplicate());
                    DocInfo docInfo2 = jnu2.m_year2docInfos.get(year0);
                    HashSet<String> set2 = (hasCorre2) ? docInfo2.s_docs_corre : docInfo2.s_docs_all;
                    // Each cell starts its own worker; the lambda captures set1 and set2, which
                    // are final within this iteration.
                    workers.startWorker(c -> c.add(createCrossContent(cap(set1, set2), cm, null)), cell);
                    tprog.incrementAndGet();
                }
                {
                    Container cell;
                    row.add(cell=cell_template.duplicate());
                    // For the partner columns set2 comes from the row university's own DocInfo,
                    // because the outside-collaboration sets are stored per university.
                    HashSet<String> set2 = (hasCorre2) ? docInfo1.s_collab_nonJNU_dom_corre : docInfo1.s_collab_nonJNU_dom;
                    workers.startWorker(c -> c.add(createCrossContent(cap(set1, set2), cm, null)), cell);
                    tprog.incrementAndGet();
                }
                {
                    Container cell;
                    row.add(cell=cell_template.duplicate());
                    HashSet<String> set2 = (hasCorre2) ? docInfo1.s_collab_nonJNU_intl_corre : docInfo1.s_collab_nonJNU_intl;
                    workers.startWorker(c -> c.add(createCrossContent(cap(set1, set2), cm, null)), cell);
                    tprog.incrementAndGet();
                }
            }
        }
        workers.waitForWorkers();
        tprog.end();

        table.add(body);
        return table;
    }

    /**
     * FWCI mode sums each document's FWCI and skips missing records and values that are negative
     * or NaN, since the >= test fails for NaN. With a divider each value is split, so FWCI 1.5 for
     * a paper in three subjects adds 0.5. DOCs mode counts documents, or sums 1/n per document
     * with a divider. A divider result of zero or less drops the document, and positive totals
     * print with one decimal.
     */
    Content createCrossContent(Set<String> s_docs, CrossMode cm, DocDivider divider) {
        if (s_docs==null) s_docs=new HashSet<>();
        switch (cm) {
            case FWCI:
                double fwci=0.0;
                for (String scopusid : s_docs) {
                    ArticleMetrics.Values values=retrieveMetricValues(scopusid);
                    if (values==null || !(values.v_fwci>=0.0)) continue;
                    if (divider!=null) {
                        int n = divider.divideInto(scopusid);
                        if (n > 0) fwci += values.v_fwci / n;
                    }
                    else {
                        fwci += values.v_fwci;
                    }
                }
                if (fwci>0.0) {
                    return new RealText(1, fwci);
                }
                else {
                    return new RealText(fwci, "");
                }
            default:
                if (divider!=null) {
                    double docs = 0.0;
                    for (String scopusid : s_docs) {
                        int n = divider.divideInto(scopusid);
                        if (n > 0) docs += 1.0 / n;
                    }
                    if (docs > 0.0) {
                        return new RealText(1, docs);
                    }
                    else {
                        return new RealText(docs, "");
                    }
                }
                else {
                    int docs=s_docs.size();
                    if (docs>0) {
                        return new IntegerText(docs);
                    }
                    else {
                        return new IntegerText(docs, "");
                    }
                }
        }
    }

    /**
     * Returns the number of parts a document is split into; zero or less means the document adds
     * nothing.
     */
    @FunctionalInterface
    public interface DocDivider {
        int divideInto(String scopusid);
    }

    /**
     * Gives merge access to one year's DocInfo.
     */
    interface YearlyDocsPicker {
        DocInfo getYearDocInfo(int year);
    }
    /**
     * Document lookups by subject or area and by pairs of them; the cross-correlation tables use
     * only this interface.
     */
    interface SubjectAreaDocsPicker {
        Set<String> getDocsIn(Subject subject);
        Set<String> getDocsIn(SubjectArea area);
        Set<String> getDocsInBoth(Subject subject1, Subject subject2);
        Set<String> getDocsInBoth(SubjectArea area1, SubjectArea area2);
    }

    /**
     * Counts abstracts whose date text matches ^YYYY-MM and that have an author with one of the
     * AFIDs. The month string is built as in the Month-Documents header. An SQLException is
     * printed and gives 0, which the table shows like a month without papers.
     */
    private int getMonthDocs(Set<String> s_AFIDs, int y, int m) {
        String month = "00"+m;
        month = month.substring(month.length()-2);
        month = y+"-"+month;

        try {
            Table t_abstract = ArticleAbstract.extrdb_t_abstract.getTable().as("t1");
            Table t_author = ArticleAbstract.extrdb_t_author.getTable().as("t2");
            Column c_abstract_eid = ArticleAbstract.extrdb_c_eid.of(t_abstract);
            Column c_author_eid = ArticleAbstract.extrdb_c_eid.of(t_author);
            Where where = new Where(ArticleAbstract.extrdb_c_date.matches("^"+month));
            where.append(new Condition(new Exists(new From(t_author),
                    new Where(
                            c_abstract_eid.eq(c_author_eid),
                            ArticleAbstract.extrdb_c_afid.in(s_AFIDs)
                    ))));
            return Logistics.extrdbCluster.count(new From(t_abstract), where);
        } catch (SQLException ex) {
            ex.printStackTrace(System.err);
        }
        return 0;
    }

    /**
     * Writes the folder AF/<法人番号>/ for one university: an index page, one page per subject, and
     * linkToScopus pages that hold id lists too long for a single link.
     */
    public class AF {
        JNUInfo myJnuInfo;
        AFLink linkPage;

        AF(JNUInfo jnu) {
            myJnuInfo = jnu;
        }

        /**
         * linkPage must be open before the subject pages and tables are built, because their
         * document cells write id lists into it. It is closed only after the last table. Every
         * table here reads the DocInfos filled during collection.
         */
        void createPage() {
            myJnuInfo.mainPage = new WorksPage(edb, new File("AF/" + myJnuInfo.baseInfo.no), 2, "index");
            openJNUPage(myJnuInfo.mainPage, myJnuInfo.name + " Papers (Scopus) " + startYear + "-" + endYear, WorksPage.F_HTML, WorksPage.F_USS);
            myJnuInfo.mainPage.print(WorksPage.F_HTML,
                    new Container()
                            .add(
                                    new Text("JNU Papers Top").linkTo("../../", HTML.Attr.Target_blank),
                                    new Text(" 》 "),
                                    new Text(myJnuInfo.name)
                            )
                            .enclosedBy(CT.Division, HTML.Attr.Class_contents)
            );

            linkPage = new AFLink(myJnuInfo);
            linkPage.openPage();

            for (Subject subject : Subject.getList()) {
                createSubjectPage(subject);
            }

            String hname0 = myJnuInfo.name;
            {
                String title = "Basic-Information";
                String divId = "Basic-Information";
                myJnuInfo.mainPage.print(WorksPage.F_HTML, createHeading(2, title).add(WorksAbs.createExpander("block-" + divId, "block", true)));
                Container table = createTable(new HTML.Attr("border", "1"), HTML.Attr.Width_p100, new HTML.Attr("cellspacing", "0"), TextSize.p90);
                table.add(createTableTitle(title));
                // The header flags only hide columns. The rows must still supply the same fifteen
                // leading cells: five for this university, five pseudo cells, four subject/area
                // cells and the year.
                table.add(createTableRow().add(createStandardHeaderCells(false, false, false, true)).enclosedBy(CT.TableHead));
                Container body = createTableBody();
                for (int year = startYear; year <= endYear; ++year) {
                    Container row = createTableRow();
                    body.add(row);

                    DocInfo docInfo = myJnuInfo.m_year2docInfos.get(year);
                    row.add(createStandardJNUCells(myJnuInfo, "../../", false));
                    row.add(createStandardPseudoJNUCells("", false));
                    row.add(createStandardSubjectAreaCells(null, null, false));
                    row.add(createCell(new IntegerText(year)));
                    // The name passed down becomes the heading on the link page, such as the
                    // university name followed by -2020. createStandardCells then appends
                    // per-column suffixes such as -All.
                    row.add(createStandardCells(docInfo, docInfo.s_docs_all, null, linkPage, hname0 + "-" + year));
                }
                table.add(body);
                myJnuInfo.mainPage.print(table.enclosedBy(CT.Division, HTML.Attr.v_id("block-" + divId), HTML.Attr.Class_contents));
            }


            // Subject, Area Cross-Correlation
            for (int i=0; i<2; ++i) {
                int syear = startYear  +   i * 3;
                int eyear = startYear  +  (i + 1) * 3 - 1;

                DocInfo subjectAreaDocs = new DocInfo();
                // Uses this university's own correspondence filter, so its matrices count only
                // papers with a corresponding author here in each three-year window. null is given
                // as the progress stream.
                subjectAreaDocs.merge(myJnuInfo, syear, eyear, myJnuInfo::hasCorrespondence);

                String title = "Subject-CC (" +syear + "-" + eyear + ")";
                String divId = "subject-cc-"+syear + "-" + eyear;
                myJnuInfo.mainPage.print(WorksPage.F_HTML, createHeading(2, title).add(WorksAbs.createExpander("block-"+divId, "block", false)));
                myJnuInfo.mainPage.print(createSubjectCorrelationTable(title, subjectAreaDocs, CrossMode.DOCs, null).enclosedBy(CT.Division, HTML.Attr.v_id("block-" + divId), HTML.Attr.Class_contents, HTML.Style.Display_none));

                title = "Subject-CC(FWCI) (" +syear + "-" + eyear + ")";
                divId = "subject-cc-FWCI-" + syear + "-" + eyear;
                myJnuInfo.mainPage.print(WorksPage.F_HTML, createHeading(2, title).add(WorksAbs.createExpander("block-"+divId, "block", false)));
                myJnuInfo.mainPage.print(createSubjectCorrelationTable(title, subjectAreaDocs, CrossMode.FWCI, null).enclosedBy(CT.Division, HTML.Attr.v_id("block-" + divId), HTML.Attr.Class_contents, HTML.Style.Display_none));

                title = "Area-CC (" +syear + "-" + eyear + ")";
                divId = "area-cc-" + syear + "-" + eyear;
                myJnuInfo.mainPage.print(WorksPage.F_HTML, createHeading(2, title).add(WorksAbs.createExpander("block-"+divId, "block", false)));
                myJnuInfo.mainPage.print(createAreaCorrelationTable(title, subjectAreaDocs, CrossMode.DOCs, null).enclosedBy(CT.Division, HTML.Attr.v_id("block-" + divId), HTML.Attr.Class_contents, HTML.Style.Display_none));

                title = "Area-CC(FWCI) (" +syear + "-" + eyear + ")";
                divId = "area-cc-FWCI-" + syear + "-" + eyear;
                myJnuInfo.mainPage.print(WorksPage.F_HTML, createHeading(2, title).add(WorksAbs.createExpander("block-"+divId, "block", false)));
                myJnuInfo.mainPage.print(createAreaCorrelationTable(title, subjectAreaDocs, CrossMode.FWCI, null).enclosedBy(CT.Division, HTML.Attr.v_id("block-" + divId), HTML.Attr.Class_contents, HTML.Style.Display_none));
            }

            {
                String title = "Subject & Area";
                String divId = "Subject-Area";
                myJnuInfo.mainPage.print(WorksPage.F_HTML, createHeading(2, title).add(WorksAbs.createExpander("block-"+divId, "block", false)));
                Container table = createTable(new HTML.Attr("border", "1"), HTML.Attr.Width_p100, new HTML.Attr("cellspacing", "0"), TextSize.p90);
                table.add(createTableTitle(title));
                table.add(createTableRow().add(createStandardHeaderCells(false, false, true, true)).enclosedBy(CT.TableHead));
                Container body = createTableBody();
                // One Container instance is shared by every row of this table.
                Container cells2 = createStandardPseudoJNUCells("", false);
                for (int year = startYear; year <= endYear; ++year) {
                    // force is true, so every year row appears. An empty row is hidden, not
                    // dropped.
                    body.add(createSubjectAreaRow(cells2, year, myJnuInfo.m_year2docInfos.get(year).s_docs_all, null, null, linkPage, hname0, true));
                }
                for (Subject subject : Subject.getList()) {
                    for (int year = startYear; year <= endYear; ++year) {
                        body.add(createSubjectAreaRow(cells2, year, myJnuInfo.m_year2docInfos.get(year).getDocsIn(subject), subject, null, linkPage, hname0, true));
                    }
                    for (SubjectArea area : subject.getAreas()) {
                        for (int year = startYear; year <= endYear; ++year) {
                            body.add(createSubjectAreaRow(cells2, year, myJnuInfo.m_year2docInfos.get(year).getDocsIn(area), subject, area, linkPage, hname0, true));
                        }
                    }
                }
                table.add(body);
                myJnuInfo.mainPage.print(table.enclosedBy(CT.Division, HTML.Attr.v_id("block-" + divId), HTML.Attr.Class_contents, HTML.Style.Display_none));
            }

            {
                String title = "Collaboration";
                String divId = "Collaboration";
                myJnuInfo.mainPage.print(WorksPage.F_HTML, createHeading(2, title).add(WorksAbs.createExpander("block-"+divId, "block", false)));
                Container table = createTable(new HTML.Attr("border", "1"), HTML.Attr.Width_p100, new HTML.Attr("cellspacing", "0"), TextSize.p90);
                table.add(createTableTitle(title));
                table.add(createTableRow().add(createStandardHeaderCells(false, true, false, true)).enclosedBy(CT.TableHead));
                Container body = createTableBody();
                for (JNUInfo info2 : l_jnuInfos) {
                    if (info2 == myJnuInfo) continue;
                    for (int year = startYear; year <= endYear; ++year) {
                        Container row = createTableRow();
                        body.add(row);

                        DocInfo docInfo = myJnuInfo.m_year2docInfos.get(year);
                        DocInfo docInfo2 = info2.m_year2docInfos.get(year);

                        row.add(createStandardJNUCells(myJnuInfo, "../../", false));
                        row.add(createStandardJNUCells(info2, "../../", true));
                        row.add(createStandardSubjectAreaCells(null, null, false));
                        row.add(createCell(new IntegerText(year)));
                        // Papers shared with info2 in that year. An empty intersection still
                        // writes the row, but the row is hidden.
                        Set<String> baseSet = cap(docInfo.s_docs_all, docInfo2.s_docs_all);
                        row.add(createStandardCells(docInfo, baseSet, null, linkPage, hname0 + "-" + info2.name));
                        if (baseSet.isEmpty()) row.add(HTML.Style.Display_none);
                    }
                }
                for (int year = startYear; year <= endYear; ++year) {
                    Container row = createTableRow();
                    body.add(row);

                    DocInfo docInfo = myJnuInfo.m_year2docInfos.get(year);

                    row.add(createStandardJNUCells(myJnuInfo, "../../", false));
                    row.add(createStandardPseudoJNUCells("他(国内)", true));
                    row.add(createStandardSubjectAreaCells(null, null, false));
                    row.add(createCell(new IntegerText(year)));
                    // The domestic-partner row intersects all of the year's papers with this
                    // university's outside domestic collaborations; the foreign row below does the
                    // same with the international set.
                    Set<String> baseSet = cap(docInfo.s_docs_all, docInfo.s_collab_nonJNU_dom);
                    row.add(createStandardCells(docInfo, baseSet, null, linkPage, hname0 + "-他(国内)"));
                    if (baseSet.isEmpty()) row.add(HTML.Style.Display_none);
                }
                for (int year = startYear; year <= endYear; ++year) {
                    Container row = createTableRow();
                    body.add(row);

                    DocInfo docInfo = myJnuInfo.m_year2docInfos.get(year);

                    row.add(createStandardJNUCells(myJnuInfo, "../../", false));
                    row.add(createStandardPseudoJNUCells("他(外国)", true));
                    row.add(createStandardSubjectAreaCells(null, null, false));
                    row.add(createCell(new IntegerText(year)));
                    Set<String> baseSet = cap(docInfo.s_docs_all, docInfo.s_collab_nonJNU_intl);
                    row.add(createStandardCells(docInfo, baseSet, null, linkPage, hname0 + "-他(外国)"));
                    if (baseSet.isEmpty()) row.add(HTML.Style.Display_none);
                }
                table.add(body);
                myJnuInfo.mainPage.print(table.enclosedBy(CT.Division, HTML.Attr.v_id("block-" + divId), HTML.Attr.Class_contents, HTML.Style.Display_none));
            }

            {
                String title = "Subject (Collaboration)";
                String divId = "Subject-Collaboration";
                myJnuInfo.mainPage.print(WorksPage.F_HTML, createHeading(2, title).add(WorksAbs.createExpander("block-"+divId, "block", false)));
                Container table = createTable(new HTML.Attr("border", "1"), HTML.Attr.Width_p100, new HTML.Attr("cellspacing", "0"), TextSize.p90);
                table.add(createTableTitle(title));
                table.add(createTableRow().add(createStandardHeaderCells(false, true, true, true)).enclosedBy(CT.TableHead));
                final Container body = createTableBody();
                for (JNUInfo info2 : l_jnuInfos) {
                    if (info2 == myJnuInfo) continue;

                    final Container cells2 = createStandardJNUCells(info2, "../../", true);
                    for (int year = startYear; year <= endYear; ++year) {
                        // force is false here, so empty combinations return null instead of a row.
                        body.add(createSubjectAreaRow(cells2, year, cap(myJnuInfo.m_year2docInfos.get(year).s_docs_all, info2.m_year2docInfos.get(year).s_docs_all), null, null, linkPage, hname0 + "-" + info2.name, false));
                    }
                    for (Subject subject : Subject.getList()) {
                        for (int year = startYear; year <= endYear; ++year) {
                            body.add(createSubjectAreaRow(cells2, year, cap(myJnuInfo.m_year2docInfos.get(year).getDocsIn(subject), info2.m_year2docInfos.get(year).getDocsIn(subject)), subject, null, linkPage, hname0 + "-" + info2.name, false));
                        }
                    }
                }

                {
                    final Container cells2 = createStandardPseudoJNUCells("他(国内)", true);
                    for (int year = startYear; year <= endYear; ++year) {
                        // The whole outside-domestic set is passed. For subject rows,
                        // createSubjectAreaRow then intersects it with this university's documents
                        // in that subject.
                        body.add(createSubjectAreaRow(cells2, year, myJnuInfo.m_year2docInfos.get(year).s_collab_nonJNU_dom, null, null, linkPage, hname0+"-他(国内)", false));
                    }
                    for (Subject subject : Subject.getList()) {
                        for (int year = startYear; year <= endYear; ++year) {
                            body.add(createSubjectAreaRow(cells2, year, myJnuInfo.m_year2docInfos.get(year).s_collab_nonJNU_dom, subject, null, linkPage, hname0+"-他(国内)", false));
                        }
                    }
                }

                {
                    final Container cells2 = createStandardPseudoJNUCells("他(外国)", true);
                    for (int year = startYear; year <= endYear; ++year) {
                        body.add(createSubjectAreaRow(cells2, year, myJnuInfo.m_year2docInfos.get(year).s_collab_nonJNU_intl, null, null, linkPage, hname0+"-他(外国)", false));
                    }
                    for (Subject subject : Subject.getList()) {
                        for (int year = startYear; year <= endYear; ++year) {
                            body.add(createSubjectAreaRow(cells2, year, myJnuInfo.m_year2docInfos.get(year).s_collab_nonJNU_intl, subject, null, linkPage, hname0+"-他(外国)", false));
                        }
                    }
                }

                table.add(body);
                myJnuInfo.mainPage.print(table.enclosedBy(CT.Division, HTML.Attr.v_id("block-" + divId), HTML.Attr.Class_contents, HTML.Style.Display_none));
            }

            linkPage.closePage();

            closeJNUPage(myJnuInfo.mainPage);
        }

        /**
         * One page per subject, named by its abbreviation; the subject cells link to the
         * abbreviation plus .html. It lists the subject and each of its areas for every year, then
         * the same split by partner university and by outside partners.
         */
        void createSubjectPage(Subject subject) {
            String subject_abbr = subject.getAbbreviation("(Unknown)");
            WorksPage subjectPage = new WorksPage(edb, new File("AF/" + myJnuInfo.baseInfo.no), 2, subject_abbr);
            openJNUPage(subjectPage, myJnuInfo.name + " Papers (Scopus: " + subject.getName("(Unknown)") + ") " + startYear + "-" + endYear, WorksPage.F_HTML, WorksPage.F_USS);
            subjectPage.print(WorksPage.F_HTML,
                    new Container()
                            .add(
                                    new Text("JNU Papers Top").linkTo("../../", HTML.Attr.Target_blank),
                                    new Text(" 》 "),
                                    new Text(myJnuInfo.name).linkTo("index.html", HTML.Attr.Target_blank),
                                    new Text(" 》 "),
                                    new Text(subject.getName("(Unknown)"))
                            )
                            .enclosedBy(CT.Division, HTML.Attr.Class_contents)
            );

            String hname0 = myJnuInfo.name;
            String title = "Subject & Area";
            String divId = "Subject-Area";
            subjectPage.print(WorksPage.F_HTML, createHeading(2, title).add(WorksAbs.createExpander("block-"+divId, "block", true)));
            Container table = createTable(new HTML.Attr("border", "1"), HTML.Attr.Width_p100, new HTML.Attr("cellspacing", "0"), TextSize.p90);
            table.add(createTableTitle(title));
            table.add(createTableRow().add(createStandardHeaderCells(false, false, true, true)).enclosedBy(CT.TableHead));
            Container body = createTableBody();
            Container cells2 = createStandardPseudoJNUCells("", false);
            for (int year = startYear; year <= endYear; ++year) {
                body.add(createSubjectAreaRow(cells2, year, myJnuInfo.m_year2docInfos.get(year).getDocsIn(subject), subject, null, linkPage, hname0, true));
            }
            for (SubjectArea area : subject.getAreas()) {
                for (int year = startYear; year <= endYear; ++year) {
                    body.add(createSubjectAreaRow(cells2, year, myJnuInfo.m_year2docInfos.get(year).getDocsIn(area), subject, area, linkPage, hname0, true));
                }
            }
            table.add(body);
            subjectPage.print(table.enclosedBy(CT.Division, HTML.Attr.v_id("block-" + divId), HTML.Attr.Class_contents));

            {
                title = "Subject & Area (Collaboration)";
                divId = "Subject-Area-Collaboration";
                subjectPage.print(WorksPage.F_HTML, createHeading(2, title).add(WorksAbs.createExpander("block-"+divId, "block", false)));
                table = createTable(new HTML.Attr("border", "1"), HTML.Attr.Width_p100, new HTML.Attr("cellspacing", "0"), TextSize.p90);
                table.add(createTableTitle(title));
                table.add(createTableRow().add(createStandardHeaderCells(false, true, true, true)).enclosedBy(CT.TableHead));
                body = createTableBody();
                for (JNUInfo info2 : l_jnuInfos) {
                    if (info2 == myJnuInfo) continue;
                    final Container cells21 = createStandardJNUCells(info2, "../../", true);
                    for (int year = startYear; year <= endYear; ++year) {
                        body.add(createSubjectAreaRow(cells21, year,
                                cap(myJnuInfo.m_year2docInfos.get(year).getDocsIn(subject), info2.m_year2docInfos.get(year).getDocsIn(subject)), subject, null, linkPage, hname0+"-"+info2.name, false));
                    }
                    for (SubjectArea area : subject.getAreas()) {
                        for (int year = startYear; year <= endYear; ++year) {
                            body.add(createSubjectAreaRow(cells21, year,
                                    cap(myJnuInfo.m_year2docInfos.get(year).getDocsIn(area), info2.m_year2docInfos.get(year).getDocsIn(area)), subject, area, linkPage, hname0+"-"+info2.name, false));
                        }
                    }
                }

                {
                    final Container cells21 = createStandardPseudoJNUCells("他(国内)", true);
                    for (int year = startYear; year <= endYear; ++year) {
                        body.add(createSubjectAreaRow(cells21, year, myJnuInfo.m_year2docInfos.get(year).s_collab_nonJNU_dom, subject, null, linkPage, hname0+"-他(国内)", false));
                    }
                    for (SubjectArea area : subject.getAreas()) {
                        for (int year = startYear; year <= endYear; ++year) {
                            body.add(createSubjectAreaRow(cells21, year, myJnuInfo.m_year2docInfos.get(year).s_collab_nonJNU_dom, subject, area, linkPage, hname0+"-他(国内)", false));
                        }
                    }
                }

                {
                    final Container cells22 = createStandardPseudoJNUCells("他(外国)", true);
                    for (int year = startYear; year <= endYear; ++year) {
                        body.add(createSubjectAreaRow(cells22, year, myJnuInfo.m_year2docInfos.get(year).s_collab_nonJNU_intl, subject, null, linkPage, hname0+"-他(外国)", false));
                    }
                    for (SubjectArea area : subject.getAreas()) {
                        for (int year = startYear; year <= endYear; ++year) {
                            body.add(createSubjectAreaRow(cells22, year, myJnuInfo.m_year2docInfos.get(year).s_collab_nonJNU_intl, subject, area, linkPage, hname0+"-他(外国)", false));
                        }
                    }
                }

                table.add(body);
                subjectPage.print(table.enclosedBy(CT.Division, HTML.Attr.v_id("block-" + divId), HTML.Attr.Class_contents, HTML.Style.Display_none));
            }

            closeJNUPage(subjectPage);
        }

        /**
         * Builds one row for this university against the partner whose cells are in cells2. An
         * area narrows baseSet to the year's area documents and splits counts by areas per paper.
         * Failing that, a subject narrows to subject documents and splits by subjects per paper.
         * With neither, counts are whole. With force false an empty set returns null.
         */
        Container createSubjectAreaRow(Container cells2, int year, Set<String> baseSet, Subject subject, SubjectArea area, AFLink linkPage, String name, boolean force) {
            if (!force && (baseSet == null || baseSet.isEmpty())) return null;
            Container row = createTableRow();
            row.add(createStandardJNUCells(myJnuInfo, "../../", false));
            row.add(cells2);
            row.add(createStandardSubjectAreaCells(subject, area, true));
            row.add(createCell(new IntegerText(year)));
            DocInfo docInfo = myJnuInfo.m_year2docInfos.get(year);

            DocDivider divider = null;
            if (area != null) {
                baseSet = cap(baseSet, docInfo.getDocsIn(area));
                divider = JNUPapers::howManyAreasContains;
            }
            else if (subject != null) {
                baseSet = cap(baseSet, docInfo.getDocsIn(subject));
                divider = JNUPapers::howManySubjectsContains;
            }

            // With force true an empty result still becomes a row, padded with one blank per
            // StandardCells entry so the columns line up, and the row is hidden.
            if (baseSet == null || baseSet.isEmpty()) {
                if (force) {
                    row.repeatAdd(StandardCells.length, BlankCell);
                    row.add(HTML.Style.Display_none);
                }
                else {
                    return null;
                }
            } else {
                // The link-page heading joins the name, the subject abbreviation or (ALL), the
                // area code or (ALL) and the year. For example, X-ABC-(ALL)-2020 for subject ABC
                // without an area.
                row.add(createStandardCells(docInfo, baseSet, divider, linkPage, name+"-"+((subject!=null)?subject.getAbbreviation(SpecialValue_Unknown):SpecialValue_ALL)+"-"+((area!=null)?area.getCode(SpecialValue_Unknown):SpecialValue_ALL)+"-"+year));
            }
            return row;
        }

    }

    /**
     * A header label for one value column.
     */
    static class StandardCell {
        String cname;
        String getName() {return cname;}
        StandardCell(String cn) {cname=cn;}
    }
    /**
     * Header labels for the 23 value columns. createStandardCells adds exactly one cell per entry
     * in this order, and createSubjectAreaRow pads with StandardCells.length blanks, so a new
     * label needs a matching cell.
     */
    static StandardCell[] StandardCells = {
            new StandardCell("#著作"),
            new StandardCell("#責任無"),
            new StandardCell("#責任有"),
            new StandardCell("責任割合"),

            new StandardCell("#学内"),
            new StandardCell("#学外"),
            new StandardCell("学外割合"),

            new StandardCell("#国内"),
            new StandardCell("#国際"),
            new StandardCell("国際割合"),

            new StandardCell("\u03a3FWCI"),
            new StandardCell("\u03a3FWCI(責任)"),
            new StandardCell("\u03a3FWCI責任割合"),

            new StandardCell("FWCI≧0.7"),
            new StandardCell("FWCI≧1"),
            new StandardCell("FWCI≧2"),
            new StandardCell("FWCI≧3"),
            new StandardCell("FWCI≧4"),
            new StandardCell("FWCI≧5"),
            new StandardCell("TOP25%"),
            new StandardCell("TOP10%"),
            new StandardCell("TOP5%"),
            new StandardCell("TOP1%")
    };

    /**
     * Always emits the same 15 leading columns followed by the StandardCells labels. The flags
     * only hide columns with display:none, so rows built from the JNU, pseudo and subject/area
     * helpers line up in every table.
     */
    static Container createStandardHeaderCells(boolean disp1, boolean disp2, boolean dispSA, boolean dispYear) {
        Container container = new Container();
        container.add(createCell("ID", HTML.Style.Display_none));
        container.add(createCell("Name", (disp1 ? null : HTML.Style.Display_none)));
        container.add(createCell("法人番号", HTML.Style.Display_none));
        container.add(createCell("グループ", HTML.Style.Display_none));
        container.add(createCell("常勤教員数", HTML.Style.Display_none));
        container.add(createCell("ID2", HTML.Style.Display_none));
        container.add(createCell("Name2", (disp2 ? null : HTML.Style.Display_none)));
        container.add(createCell("法人番号2", HTML.Style.Display_none));
        container.add(createCell("グループ2", HTML.Style.Display_none));
        container.add(createCell("常勤教員数2", HTML.Style.Display_none));
        container.add(createCell("Subject(Name)", (dispSA ? null : HTML.Style.Display_none)));
        container.add(createCell("Subject", (dispSA ? null : HTML.Style.Display_none)));
        container.add(createCell("Area(Name)", (dispSA ? null : HTML.Style.Display_none)));
        container.add(createCell("Area", (dispSA ? null : HTML.Style.Display_none)));
        container.add(createCell("年", TextAlign.Right, (dispYear ? null : HTML.Style.Display_none)));
        for (StandardCell sc : StandardCells) container.add(createCell(sc.getName()));
        return container;
    }

    /**
     * Five cells matching one group of header identity columns. Only the name can be visible, and
     * linkPrefix lets pages inside AF/<no>/ reach sibling folders through ../../.
     */
    static Container createStandardJNUCells(JNUInfo info, String linkPrefix, boolean disp) {
        Container container = new Container();
        container.add(createCell(info.id, HTML.Style.Display_none));
        container.add(createCell(
                new Text(info.name).linkTo(linkPrefix + "AF/" + info.baseInfo.no + "/", HTML.Attr.Target_blank),
                (disp ? null : HTML.Style.Display_none)
        ));
        container.add(createCell(new IntegerText(info.baseInfo.no), TextAlign.Right, HTML.Style.Display_none));
        container.add(createCell(info.baseInfo.group, TextAlign.Center, HTML.Style.Display_none));
        container.add(createCell(new IntegerText(info.baseInfo.researchers), TextAlign.Right, HTML.Style.Display_none));
        return container;
    }

    /**
     * Five cells standing in for a second university: a hidden blank, the name (visible or
     * hidden), and the same hidden blank instance added three more times.
     */
    static Container createStandardPseudoJNUCells(String name, boolean disp) {
        Container container = new Container();
        Content bcell = createCell("", HTML.Style.Display_none);
        container.add(bcell);
        container.add(createCell(name, (disp ? null : HTML.Style.Display_none)));
        container.repeatAdd(3, bcell);
        return container;
    }

    /**
     * Four cells for the subject name, the subject abbreviation, the area name and the area code.
     * A null subject or area prints (ALL). The subject cells link to that subject's page in the
     * current folder.
     */
    static Container createStandardSubjectAreaCells(Subject subject, SubjectArea area, boolean disp) {
        Container container = new Container();
        String abbrHTML = (subject!=null)?subject.getAbbreviation(SpecialValue_Unknown)+".html":"";
        container.add(createCell(subject!=null?
                new Text(subject.getName(SpecialValue_Unknown)).linkTo(abbrHTML, HTML.Attr.Target_blank)
                :new Text("(ALL)"),
                TextSize.p90, (disp?null:HTML.Style.Display_none)
        ));
        container.add(createCell(subject!=null?
                new Text(subject.getAbbreviation(SpecialValue_Unknown)).linkTo(abbrHTML, HTML.Attr.Target_blank)
                :new Text("(ALL)"),
                (disp?null:HTML.Style.Display_none)
        ));
        container.add(createCell(area!=null?area.getName(SpecialValue_Unknown):"(ALL)", TextSize.p90, (disp?null:HTML.Style.Display_none)));
        container.add(createCell(area!=null?area.getCode(SpecialValue_Unknown):"(ALL)", (disp?null:HTML.Style.Display_none)));
        return container;
    }

    /**
     * Produces the 23 cells for baseSet, measured against one DocInfo. Counts come from
     * intersecting baseSet with the DocInfo's sets or filtering it through the DocInfo's
     * membership tests, and a divider turns the document cells into fractional sums. Ratio and
     * FWCI cells are blank when there are no documents, so no ratio divides by zero.
     */
    static Container createStandardCells(DocInfo docInfo, Set<String> baseSet, DocDivider divider, AFLink linkPage, String name) {
        Container container = new Container();

        // #著作
        Set<String> set = cap(baseSet, docInfo.s_docs_all);
        // adocs is the whole-document count of the intersection, even when a divider is set; the
        // plain counts and ratios below are based on it.
        int adocs=set.size();
        container.add(createDocsCell(set, divider, linkPage, name+"-All"));

        // #責任無, #責任有, %責任有
        set = applyDocFilter(baseSet, docInfo::hasCorrespondence);
        // cdocs is a whole count, so #責任無 and the share stay plain numbers. Example: 20 documents
        // with 5 corresponding give 15 and 0.250.
        int cdocs=set.size();
        container.add(createIntegerCell(adocs - cdocs, null));
        container.add(createDocsCell(set, divider, linkPage, name+"-#責任有"));
        container.add(
                (adocs>0) ?
                        createCell(new RealText(3, (double)cdocs/adocs), TextAlign.Right)
                        : BlankCell
        );

        // #学外, %学外
        set = applyDocFilter(baseSet, docInfo::isCollaborationExterior);
        // #学内 is what remains after the external collaborations. Example: 20 documents with 8
        // external give 12 and 0.400.
        int edocs=set.size();
        container.add(createIntegerCell(adocs - edocs, null));
        container.add(createDocsCell(set, divider, linkPage, name+"-#学外"));
        container.add(
                (adocs>0) ?
                        createCell(new RealText(3, (double)edocs/adocs), TextAlign.Right)
                        : BlankCell
        );

        // #国内, #国際, %国際
        set = applyDocFilter(baseSet, docInfo::isCollaborationInternational);
        int idocs=set.size();
        container.add(createIntegerCell(adocs - idocs, null));
        container.add(createDocsCell(set, divider, linkPage, name+"-#国際"));
        container.add(
                (adocs>0) ?
                        createCell(new RealText(3, (double)idocs/adocs), TextAlign.Right)
                        : BlankCell
        );

        // ΣFWCI, ΣFWCI(Corresponding), %ΣFWCI(Corresponding)
        double sum_fwci=getSumOfFWCI(cap(baseSet, docInfo.s_docs_all), divider);
        // Both sums use the divider. The share is blank when the total FWCI is not above zero.
        // Example: sums of 4.0 and 1.0 give 0.250.
        double sum_fwci_corre=getSumOfFWCI(applyDocFilter(baseSet, docInfo::hasCorrespondence), divider);
        container.add(
                (adocs>0) ?
                        createCell(new RealText(3, sum_fwci), TextAlign.Right)
                        : BlankCell
        );
        container.add(
                (adocs>0) ?
                        createCell(new RealText(3, sum_fwci_corre), TextAlign.Right)
                        : BlankCell
        );
        container.add(
                (sum_fwci>0.0) ?
                        createCell(new RealText(3, sum_fwci_corre/sum_fwci), TextAlign.Right)
                        : BlankCell
        );

        // FWCI: 0.7, 1.0, 2.0, 3.0, 4.0, 5.0, TOP25%, TOP10%, TOP5%, TOP1%
        container.add(createDocsCell(cap(baseSet, docInfo.s_fwci07), divider, linkPage, name+"-FWCI≧0.7"));
        // The buckets are cumulative, so each FWCI column counts a subset of the one before. The
        // TOP columns run from 25% down to 1%, matching the header order.
        container.add(createDocsCell(cap(baseSet, docInfo.s_fwci1), divider, linkPage, name+"-FWCI≧1"));
        container.add(createDocsCell(cap(baseSet, docInfo.s_fwci2), divider, linkPage, name+"-FWCI≧2"));
        container.add(createDocsCell(cap(baseSet, docInfo.s_fwci3), divider, linkPage, name+"-FWCI≧3"));
        container.add(createDocsCell(cap(baseSet, docInfo.s_fwci4), divider, linkPage, name+"-FWCI≧4"));
        container.add(createDocsCell(cap(baseSet, docInfo.s_fwci5), divider, linkPage, name+"-FWCI≧5"));
        container.add(createDocsCell(cap(baseSet, docInfo.s_top25), divider, linkPage, name+"-TOP25%"));
        container.add(createDocsCell(cap(baseSet, docInfo.s_top10), divider, linkPage, name+"-TOP10%"));
        container.add(createDocsCell(cap(baseSet, docInfo.s_top5), divider, linkPage, name+"-TOP5%"));
        container.add(createDocsCell(cap(baseSet, docInfo.s_top1), divider, linkPage, name+"-TOP1%"));

        return container;
    }

    /**
     * Zero gives the shared blank cell. With a link it returns a container of two cells: a linked
     * cell limited to the HTML output and a plain cell limited to EdbDocUSS, so one call serves
     * both formats.
     */
    static Content createIntegerCell(int v, String link) {
        if (v != 0) {
            Content text = new IntegerText(v);
            if (!TextUtility.textIsValid(link)) return createCell(text, TextAlign.Right);
            return new Container(
                    createCell(text.linkTo(link, HTML.Attr.Target_blank), TextAlign.Right).limitDML("HTML"),
                    createCell(text, TextAlign.Right).limitDML("EdbDocUSS")
            );
        } else {
            return BlankCell;
        }
    }

    /**
     * Same as createIntegerCell, for fractional values printed with one decimal.
     */
    static Content createRealCell(double v, String link) {
        if (v != 0.0) {
            Content text = new RealText(1, v);
            if (!TextUtility.textIsValid(link)) return createCell(text, TextAlign.Right);
            return new Container(
                    createCell(text.linkTo(link, HTML.Attr.Target_blank), TextAlign.Right).limitDML("HTML"),
                    createCell(text, TextAlign.Right).limitDML("EdbDocUSS")
            );
        } else {
            return BlankCell;
        }
    }

    /**
     * Without a divider, no documents give a blank, one document links straight to its Scopus
     * record, and several are written to the link page and linked there. With a divider the value
     * is the sum of 1/n, and the single-document case is tested on the set size, not the sum.
     * Every call with several ids and a non-null linkPage adds a block to the link page.
     */
    static Content createDocsCell(Set<String> set, DocDivider divider, AFLink linkPage, String name) {
        if (divider==null) {
            int adocs=set.size();
            if (adocs==0) {
                return createIntegerCell(adocs, null);
            }
            else if (adocs==1) {
                return createIntegerCell(adocs, (linkPage!=null)?createScopusURL(new ArrayList<>(set).get(0)):null);
            }
            else {
                return createIntegerCell(adocs, (linkPage!=null)?linkPage.printScopusIds(name, set):null);
            }
        }
        else {
            double adocs=0.0;
            for (String scopusid : set) {
                int n = divider.divideInto(scopusid);
                if (n > 0) {
                    adocs += 1.0 / n;
                }
            }
            if (adocs==0.0) {
                return createRealCell(adocs, null);
            }
            else if (set.size()==1) {
                return createRealCell(adocs, (linkPage!=null)?createScopusURL(new ArrayList<>(set).get(0)):null);
            }
            else {
                return createRealCell(adocs, (linkPage!=null)?linkPage.printScopusIds(name, set):null);
            }
        }
    }

    /**
     * Same summation as the FWCI branch of createCrossContent. Missing, negative and NaN values
     * are skipped, and a divider result of zero or less drops the document.
     */
    static double getSumOfFWCI(Collection<String> s_eids, DocDivider divider) {
        double fwci=0.0;
        for (String scopusid : s_eids) {
            ArticleMetrics.Values values=retrieveMetricValues(scopusid);
            if (values==null || !(values.v_fwci>=0.0)) continue;
            if (divider!=null) {
                int n = divider.divideInto(scopusid);
                if (n>0) fwci += values.v_fwci / n;
            }
            else {
                fwci += values.v_fwci;
            }
        }
        return fwci;
    }

    /**
     * Inserts the id into a fixed record-page template by replacing its placeholder.
     */
    static String createScopusURL(String id) {
        return "https://www.scopus.com/record/display.url?eid=$eid$&origin=inward".replace("$eid$", id);
    }

    /**
     * Holds the current link page of one university and its counters. idno numbers blocks across
     * all its pages, links counts the ids on the current page, and suffixNo numbers the pages from
     * 1.
     */
    public class AFLink {
        JNUInfo myJnuInfo;
        WorksPage page;
        String name = "linkToScopus";
        int idno=0;
        int links=0;
        int suffixNo=0;
        /**
         * Once the current page holds at least this many ids, the next printScopusIds call starts
         * a new page first. A single large list can therefore take a page past 65536.
         */
        int WATERMARK=65536;

        AFLink(JNUInfo jnu) {
            myJnuInfo = jnu;
        }

        /**
         * Each call advances suffixNo, so the pages are linkToScopus-1, linkToScopus-2 and so on
         * inside AF/<no>/. Only the HTML format is opened for them.
         */
        void openPage() {
            name = "linkToScopus-" + (++suffixNo);
            page = new WorksPage(edb, new File("AF/" + myJnuInfo.baseInfo.no), 2, name);
            openJNUPage(page, myJnuInfo.name + " Papers (Link to Scopus #" + suffixNo + ") " + startYear + "-" + endYear, WorksPage.F_HTML);
        }
        /**
         * Writes a heading with an expander, then the ids as Scopus links, and returns
         * name#block-N pointing at that heading. name is read after any page switch, so the
         * returned link names the page that holds the block.
         */
        String printScopusIds(String title, Collection<String> ids) {
            if (links>=WATERMARK) {
                closePage();
                links=0;
                openPage();
            }
            String divId = "block-"+(++idno);
            // Lists of ten ids or fewer start expanded; longer ones start collapsed.
            boolean iniOpen = (ids.size()<=10);
            page.print(WorksPage.F_HTML,
                    createHeading(2, title + " (" + TextUtility.textFromLong3g(ids.size()) + " papers)").add(HTML.Attr.v_id(divId))
                            .add(WorksAbs.createExpander("div-" + divId, "block", iniOpen))
            );

            Container container = new Container();
            for (String id : ids) {
                container.add(
                        new Text("("),
                        new Text(id).linkTo(createScopusURL(id), HTML.Attr.Target_blank),
                        new Text(")"),
                        RawText.NewLine
                );
                ++links;
            }
            page.print(container.enclosedBy(CT.Division, HTML.Attr.v_id("div-" + divId), HTML.Attr.Class_contents, iniOpen ? null : HTML.Style.Display_none));

            return name+"#"+divId;
        }
        void closePage() {
            closeJNUPage(page);
        }
    }

    /**
     * Opens the page without the standard header and footer, then writes an opening container div,
     * the centered title and a media link. closeJNUPage writes the matching footer and closing
     * div. Returns false if page.open fails, before anything is written.
     */
    static boolean openJNUPage(WorksPage page, String title, WorksPage.FMT ... fmts) {
        page.omitHeader(true);
        page.omitFooter(true);
        if (!page.open(title, fmts)) return false;

        page.print(WorksPage.F_HTML, new HTML.RawText("<div id=\"container\">\n"));
        page.print(WorksPage.F_HTML, new Container(CT.Division, HTML.Attr.v_id("header")).add(createHeading(1, title, TextAlign.Center)));
        // The media link is built from the page's format flags with the lowest bit cleared.
        page.print(WorksPage.F_HTML, page.createLinkToMedia(page, new WorksPage.FMT(page.getFormat().getFMT() & ~1)));

        return true;
    }
    /**
     * Always returns true. It should follow a successful openJNUPage on the same page, so that the
     * container div opened there is closed.
     */
    static boolean closeJNUPage(WorksPage page) {
        page.print(WorksPage.F_HTML,
                new Container(CT.Division, HTML.Attr.v_id("footer"), TextAlign.Center)
                        .add(
                                new Text("Example Data Unit")
                                        .linkTo("http://portal.example/organization/", HTML.Attr.Target_blank, TextShape.Italic)
                        )
        );
        page.print(WorksPage.F_HTML, new HTML.RawText("</div>\n"));

        page.close();
        return true;
    }

    /**
     * Created with a size argument of 65536 (64*1024), keyed by Scopus id, and shared by the
     * worker threads that compute dividers.
     */
    static LRUCache<String, Map<String, String>> subjectAreaCache = new LRUCache<>(64*1024);
    /**
     * Returns a map from area code to subject for one document, built from its classification
     * rows; an area listed twice keeps the last subject read. It uses the same lock pattern as
     * retrieveMetricValues. A failed query caches an empty map, so from then on the divider gives
     * 0 for that document and it adds nothing.
     */
    static Map<String, String> retrieveSubjectArea(String scopusid) {
        synchronized (subjectAreaCache) {
            if (subjectAreaCache.containsKey(scopusid)) {
                return subjectAreaCache.get(scopusid);
            }
        }


        Map<String, String> m_a2s = new HashMap<>();
        try {
            Table t_area = ArticleAbstract.extrdb_t_area.getTable();
            for (List<String> values : Logistics.extrdbCluster.select(new Fields(ArticleAbstract.extrdb_c_subject, ArticleAbstract.extrdb_c_area), new From(t_area),
                    new Where(
                            ArticleAbstract.extrdb_c_eid.eq(scopusid)
                    )
            )) {
                if (values.size() < 2) continue;
                m_a2s.put(values.get(1), values.get(0));
            }
        } catch (SQLException ex) {
            ex.printStackTrace(System.err);
        }
        synchronized (subjectAreaCache) {
            subjectAreaCache.put(scopusid, m_a2s);
        }
        return m_a2s;
    }

    /**
     * Counts the distinct subjects among the document's areas. Example: areas A1 and A2 under
     * subject S and B1 under subject T give 2 subjects and 3 areas.
     */
    static int howManySubjectsContains(String scopusid) {
        Set<String> set=new HashSet<>(retrieveSubjectArea(scopusid).values());
        return set.size();
    }

    static int howManyAreasContains(String scopusid) {
        Set<String> set=new HashSet<>(retrieveSubjectArea(scopusid).keySet());
        return set.size();
    }

    /**
     * Counts only the areas filed under the given subject; in the example above, subject S gives
     * 2.
     */
    static int howManyAreasContains(String scopusid, Subject subject) {
        String abbr=subject.getAbbreviation(SpecialValue_Unknown);
        Set<String> set = new HashSet<>();

        for (Map.Entry<String, String> entry : retrieveSubjectArea(scopusid).entrySet()) {
            if (abbr.equals(entry.getValue())) {
                set.add(entry.getKey());
            }
        }
        return set.size();
    }

}
