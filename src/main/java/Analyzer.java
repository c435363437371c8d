/*
 * Tallies publication metrics per reporting year for the articles listed in a works collection.
 * analyze() walks each kind's article ids, loads each article from the EDB and hands it, with its
 * kind index, to a subclass's analyze_article. That method buckets the article into one Result per
 * target year and feeds the accumulators. getValue and getName then read those accumulators by VK
 * key, either for one year or summed over all years. AnalyzerEDB only counts articles, while
 * AnalyzerScopus resolves each article through tcr, dedups by logistics ids, applies optional
 * subject filters and records journal, citation, FWCI and percentile figures. The static gamma
 * helpers project a citation count forward from a half-life.
 */
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import jp.ac.ixteria.db.common.TextUtility;
import jp.ac.ixteria.db.logistics.Logistics;
import jp.ac.ixteria.db.logistics.scopus.Subject;
import jp.ac.ixteria.db.logistics.scopus.SubjectArea;
import jp.ac.ixteria.db.logistics.scopus.eid;
import jp.ac.ixteria.edb.EDB;
import jp.ac.ixteria.edb.EdbDate;
import jp.ac.ixteria.edb.EdbEID;
import jp.ac.ixteria.edb.tuple.EdbArticle;
import jp.ac.ixteria.edb.works.ArticleMetricResolver;
import jp.ac.ixteria.edb.works.ExtDBArticleResolver;
import jp.ac.ixteria.edb.works.JournalMetricResolver;

/**
 * Subclasses decide how an article updates result; the base class owns iteration, key lookup and
 * aggregation across years and kinds.
 */
abstract class Analyzer {
	EDB edb;
	WorksAbs wa;
	Works works;
	ExtDBArticleResolver tcr;
	
	/**
	 * One Result per target year, indexed by the year ordinal that WorksAbs.manager.getYthFromDate
	 * returns; the constructor sizes it to EdbReport.targetYears.
	 */
	Result[] result;
	
	private static final int GammaK=2;
	private static final double GammaTheta=0.6;
	private static final double CHLYear=2.0;
	/**
	 * Subtracted from the elapsed years in finalTimesCited before the gamma CDF is evaluated.
	 */
	private static final double CITE_DELAY=0.3333333333333333;
	
	/**
	 * Running sum and maximum of non-negative samples; max starts at 0.0, so a year with no
	 * samples reports 0.0 for both.
	 */
	private static class ResultElement {
		double sum;
		double max;
		ResultElement() {sum=0.0; max=0.0;}
		void result_set(double v) {
			// Negative values are dropped without a trace, so they add nothing to sum and cannot
			// become max.
			if ( v<0.0) return;
			sum += v;
			if ( max<v) max = v;
		}
		/**
		 * n is supplied by the caller (getValue passes narticles), not the number of accepted
		 * samples: two counted articles, one with value 4.0 and one skipped, give 4.0/2 = 2.0.
		 */
		double average(int n) { return n==0 ? 0.0 : sum/n; }
	}
	/**
	 * Per-year counters and accumulators; articles and intl_articles are indexed by kind and are
	 * allocated by the Analyzer constructor, not here.
	 */
	static class Result {
		int narticles;
		int narticles_top1, narticles_top5, narticles_top10, narticles_top25, narticles_top50;
		/**
		 * Count of counted articles per kind index, filled by analyze_article with the kind it
		 * receives.
		 */
		int[] articles;
		/**
		 * Fifteen histogram buckets, one per CompensatedArticleImpact_00 through _XX key in that
		 * order.
		 */
		int[] narticles_fwci;
		int intl_narticles;
		int[] intl_articles;
		ResultElement journal_impact;
		ResultElement journal_cimpact;
		ResultElement rank;
		ResultElement tc;
		ResultElement ctc;
		ResultElement article_cimpact;
		ResultElement ftc;
		ResultElement cftc;
		ResultElement ftc2;
		ResultElement ftc3;
		ResultElement ftc4;
		ResultElement cftc2;
		ResultElement cftc3;
		ResultElement cftc4;
		Result() {
			narticles = 0;
			narticles_top1 = narticles_top5 = narticles_top10 = narticles_top25 = narticles_top50 = 0;
			intl_narticles = 0;
			journal_impact = new ResultElement();
			journal_cimpact = new ResultElement();
			rank = new ResultElement();
			tc = new ResultElement();
			ctc = new ResultElement();
			ftc2 = new ResultElement();
			ftc3 = new ResultElement();
			ftc4 = new ResultElement();
			cftc2 = new ResultElement();
			cftc3 = new ResultElement();
			cftc4 = new ResultElement();
			// ftc and cftc are aliases of ftc3 and cftc3, not separate objects, so updates through
			// either name show up under both.
			ftc = ftc3;
			cftc = cftc3;
			article_cimpact = new ResultElement();
			narticles_fwci = new int[15];
			Arrays.fill(narticles_fwci, 0);
		}
	}
	/**
	 * works must be non-null because works.kinds.length sizes the per-kind arrays of every year's
	 * Result.
	 */
	Analyzer(EDB ec, WorksAbs worksAbs, Works worksArg, ExtDBArticleResolver tc) {
		this.edb = ec;
		this.wa = worksAbs;
		this.works = worksArg;
		this.tcr = tc;
		this.result = new Result[EdbReport.targetYears];
		for (int i=0; i<result.length; i++) {
			result[i] = new Result();
			result[i].articles = new int[works.kinds.length];
			Arrays.fill(result[i].articles,0);
			result[i].intl_articles = new int[works.kinds.length];
			Arrays.fill(result[i].intl_articles,0);
		}
	}
	abstract boolean analyze_article(int kind, EdbArticle article);
	/**
	 * The outer index k is passed as the kind, so wa.s_all_articles must line up with works.kinds
	 * or the per-kind arrays will be indexed out of range; ids the EDB cannot resolve are skipped
	 * and the boolean from analyze_article is ignored.
	 */
	void analyze() {
		for (int k=0; k<wa.s_all_articles.length; k++) {
			for (EdbEID eid: wa.s_all_articles[k]) {
				EdbArticle article = edb.getArticle(eid);
				if ( article==null) continue;
				analyze_article(k, article);
			}
		}
	}
	/**
	 * Metric keys read by getValue and labelled by getName; the fifteen
	 * CompensatedArticleImpact_00 to _XX entries map in order to narticles_fwci[0..14].
	 */
	enum VK {
		Number
		,IntlNumber

		,JournalImpact_Sum
		,JournalImpact_Ave
		,JournalImpact_Max
		
		,CompensatedJournalImpact_Sum
		,CompensatedJournalImpact_Ave
		,CompensatedJournalImpact_Max
		
		,JournalRank_Sum
		,JournalRank_Ave
		,JournalRank_Max
		
		,TimesCited_Sum
		,TimesCited_Ave
		,TimesCited_Max

		,CompensatedTimesCited_Sum
		,CompensatedTimesCited_Ave
		,CompensatedTimesCited_Max
		
		,FinalTimesCited_Sum
		,FinalTimesCited_Ave
		,FinalTimesCited_Max
		
		,CompensatedFinalTimesCited_Sum
		,CompensatedFinalTimesCited_Ave
		,CompensatedFinalTimesCited_Max

		,CompensatedArticleImpact_Sum
		,CompensatedArticleImpact_Ave
		,CompensatedArticleImpact_Max
		,CompensatedArticleImpact_00
		,CompensatedArticleImpact_02
		,CompensatedArticleImpact_04
		,CompensatedArticleImpact_06
		,CompensatedArticleImpact_08
		,CompensatedArticleImpact_10
		,CompensatedArticleImpact_12
		,CompensatedArticleImpact_14
		,CompensatedArticleImpact_16
		,CompensatedArticleImpact_18
		,CompensatedArticleImpact_20
		,CompensatedArticleImpact_30
		,CompensatedArticleImpact_50
		,CompensatedArticleImpact_100
		,CompensatedArticleImpact_XX
		
		,Number_Top1
		,Number_Top5
		,Number_Top10
		,Number_Top25
		,Number_Top50
		}
	/**
	 * True for keys whose values are counts or sums of integer citation counts; TimesCited_Ave is
	 * excluded because its average can be fractional.
	 */
	boolean isInteger(VK vk) {
		switch ( vk) {
			case Number:
			case IntlNumber:
			case TimesCited_Sum:
			case TimesCited_Max:
			case CompensatedArticleImpact_00:
			case CompensatedArticleImpact_02:
			case CompensatedArticleImpact_04:
			case CompensatedArticleImpact_06:
			case CompensatedArticleImpact_08:
			case CompensatedArticleImpact_10:
			case CompensatedArticleImpact_12:
			case CompensatedArticleImpact_14:
			case CompensatedArticleImpact_16:
			case CompensatedArticleImpact_18:
			case CompensatedArticleImpact_20:
			case CompensatedArticleImpact_30:
			case CompensatedArticleImpact_50:
			case CompensatedArticleImpact_100:
			case CompensatedArticleImpact_XX:
			case Number_Top1:
			case Number_Top5:
			case Number_Top10:
			case Number_Top25:
			case Number_Top50:
				return true;
			default:
				return false;
		}
	}
	/**
	 * Returns 2 for the real-valued sums, averages and maxima and 0 for everything else, including
	 * all the counting keys.
	 */
	int numFractions(VK vk) {
		switch ( vk) {
			case JournalImpact_Sum:
			case JournalImpact_Ave:
			case JournalImpact_Max:
			case CompensatedJournalImpact_Sum:
			case CompensatedJournalImpact_Ave:
			case CompensatedJournalImpact_Max:
			case JournalRank_Sum:
			case JournalRank_Ave:
			case JournalRank_Max:
			case TimesCited_Ave:
			case CompensatedTimesCited_Sum:
			case CompensatedTimesCited_Ave:
			case CompensatedTimesCited_Max:
			case FinalTimesCited_Sum:
			case FinalTimesCited_Ave:
			case FinalTimesCited_Max:
			case CompensatedFinalTimesCited_Sum:
			case CompensatedFinalTimesCited_Ave:
			case CompensatedFinalTimesCited_Max:
			case CompensatedArticleImpact_Sum:
			case CompensatedArticleImpact_Ave:
			case CompensatedArticleImpact_Max:
				return 2;
			default:
				return 0;
		}
	}
	/**
	 * The braces are escaped in the Java source, so "Max\\{TC\\}" prints as Max\{TC\}; keys not
	 * listed, such as the FWCI buckets and Top counts, get an empty label unless a subclass
	 * overrides them.
	 */
	String getName(VK vk) {
		switch ( vk) {
			case Number: return "論文数";
			case IntlNumber: return "国際共著";
			case TimesCited_Sum: return "ΣTC";
			case TimesCited_Max: return "Max\\{TC\\}";
			case JournalImpact_Sum: return "ΣImpact";
			case JournalImpact_Ave: return "Ave\\{Impact\\}";
			case JournalImpact_Max: return "Max\\{Impact\\}";
			case CompensatedJournalImpact_Sum: return "ΣImpact/IFA";
			case CompensatedJournalImpact_Ave: return "Ave\\{Impact/IFA\\}";
			case CompensatedJournalImpact_Max: return "Max\\{Impact/IFA\\}";
			case JournalRank_Sum: return "ΣRank";
			case JournalRank_Ave: return "Ave\\{Rank\\}";
			case JournalRank_Max: return "Max\\{Rank\\}";
			case TimesCited_Ave: return "Ave\\{TC\\}";
			case CompensatedTimesCited_Sum: return "ΣTC/IFA";
			case CompensatedTimesCited_Ave: return "Ave\\{TC/IFA\\}";
			case CompensatedTimesCited_Max: return "Max\\{TC/IFA\\}";
			case FinalTimesCited_Sum: return "ΣC(TC, y)";
			case FinalTimesCited_Ave: return "Ave\\{C(TC,y)\\}";
			case FinalTimesCited_Max: return "Max\\{C(TC,y)\\}";
			case CompensatedFinalTimesCited_Sum: return "ΣC(TC, y)/IFA";
			case CompensatedFinalTimesCited_Ave: return "Ave\\{C(TC,y)/IFA\\}";
			case CompensatedFinalTimesCited_Max: return "Max\\{C(TC,y)/IFA\\}";
			default: return "";
		}
	}
	/**
	 * Ave keys divide the year's sum by that year's narticles, so a year with no articles yields
	 * 0.0 rather than a division by zero; unlisted keys return 0.0.
	 */
	double getValue(int y, VK vk) {
		switch ( vk) {
			case Number: return result[y].narticles;
			case IntlNumber: return result[y].intl_narticles;
			
			case TimesCited_Sum: return result[y].tc.sum;
			case TimesCited_Max: return result[y].tc.max;

			case CompensatedArticleImpact_00: return result[y].narticles_fwci[0];
			case CompensatedArticleImpact_02: return result[y].narticles_fwci[1];
			case CompensatedArticleImpact_04: return result[y].narticles_fwci[2];
			case CompensatedArticleImpact_06: return result[y].narticles_fwci[3];
			case CompensatedArticleImpact_08: return result[y].narticles_fwci[4];
			case CompensatedArticleImpact_10: return result[y].narticles_fwci[5];
			case CompensatedArticleImpact_12: return result[y].narticles_fwci[6];
			case CompensatedArticleImpact_14: return result[y].narticles_fwci[7];
			case CompensatedArticleImpact_16: return result[y].narticles_fwci[8];
			case CompensatedArticleImpact_18: return result[y].narticles_fwci[9];
			case CompensatedArticleImpact_20: return result[y].narticles_fwci[10];
			case CompensatedArticleImpact_30: return result[y].narticles_fwci[11];
			case CompensatedArticleImpact_50: return result[y].narticles_fwci[12];
			case CompensatedArticleImpact_100: return result[y].narticles_fwci[13];
			case CompensatedArticleImpact_XX: return result[y].narticles_fwci[14];
			
			case Number_Top1: return result[y].narticles_top1;
			case Number_Top5: return result[y].narticles_top5;
			case Number_Top10: return result[y].narticles_top10;
			case Number_Top25: return result[y].narticles_top25;
			case Number_Top50: return result[y].narticles_top50;
			
			case JournalImpact_Sum: return result[y].journal_impact.sum;
			case JournalImpact_Ave: return result[y].journal_impact.average(result[y].narticles);
			case JournalImpact_Max: return result[y].journal_impact.max;
			
			case CompensatedJournalImpact_Sum: return result[y].journal_cimpact.sum;
			case CompensatedJournalImpact_Ave: return result[y].journal_cimpact.average(result[y].narticles);
			case CompensatedJournalImpact_Max: return result[y].journal_cimpact.max;
			
			case JournalRank_Sum: return result[y].rank.sum;
			case JournalRank_Ave: return result[y].rank.average(result[y].narticles);
			case JournalRank_Max: return result[y].rank.max;
			
			case TimesCited_Ave: return result[y].tc.average(result[y].narticles);
			case CompensatedTimesCited_Sum: return result[y].ctc.sum;
			case CompensatedTimesCited_Ave: return result[y].ctc.average(result[y].narticles);
			case CompensatedTimesCited_Max: return result[y].ctc.max;
			
			case FinalTimesCited_Sum: return result[y].ftc.sum;
			case FinalTimesCited_Ave: return result[y].ftc.average(result[y].narticles);
			case FinalTimesCited_Max: return result[y].ftc.max;
			
			case CompensatedFinalTimesCited_Sum: return result[y].cftc.sum;
			case CompensatedFinalTimesCited_Ave: return result[y].cftc.average(result[y].narticles);
			case CompensatedFinalTimesCited_Max: return result[y].cftc.max;
			
			case CompensatedArticleImpact_Sum: return result[y].article_cimpact.sum;
			case CompensatedArticleImpact_Ave: return result[y].article_cimpact.average(result[y].narticles);
			case CompensatedArticleImpact_Max: return result[y].article_cimpact.max;
			
			default:
				return 0.0;
		}
	}
	/**
	 * Adds the per-year values for every key, including Ave and Max keys, so per-year averages 2.0
	 * and 3.0 give 5.0, not a pooled average.
	 */
	double getValue(VK vk) {
		double v = 0.0;
		for (int y=0; y<EdbReport.targetYears; y++) v += getValue(y,vk);
		return v;
	}
	/**
	 * Count for one kind index k in year y; the overloads below sum over kinds, then over years.
	 */
	int getNumberOfArticles(int k, int y) {
		return result[y].articles[k];
	}
	int getNumberOfArticles(int y) {
		int n = 0;
		for (int k=0; k<works.kinds.length; k++) n += getNumberOfArticles(k,y);
		return n;
	}
	int getNumberOfArticles() {
		int n = 0;
		for (int y=0; y<EdbReport.targetYears; y++) n += getNumberOfArticles(y);
		return n;
	}
	int getNumberOfIntlArticles(int k, int y) {
		return result[y].intl_articles[k];
	}
	int getNumberOfIntlArticles(int y) {
		int n = 0;
		for (int k=0; k<works.kinds.length; k++) n += getNumberOfIntlArticles(k,y);
		return n;
	}
	int getNumberOfIntlArticles() {
		int n = 0;
		for (int y=0; y<EdbReport.targetYears; y++) n += getNumberOfIntlArticles(y);
		return n;
	}

	/**
	 * Counts EDB articles inside the period; it passes a null resolver, so tcr is never used here.
	 */
	static class AnalyzerEDB extends Analyzer {
		AnalyzerEDB(EDB ec, WorksAbs worksAbs, Works worksArg) { super(ec, worksAbs, worksArg, null); }
		String getName(VK vk) {
			switch ( vk) {
				case Number: return "EDB論文数";
				default: return super.getName(vk);
			}
		}
		boolean analyze_article(int kind, EdbArticle article) {
			EdbDate date = article.getDate();
			// Articles dated outside the manager's period are rejected and return false before any
			// counter changes.
			if ( !WorksAbs.manager.getPeriod().isInner(date)) return false;
			int y = WorksAbs.manager.getYthFromDate(date);
			Result r = result[y];
			++r.articles[kind];
			++r.narticles;
			return true;
		}
	}
	/**
	 * Scopus-based analyzer; the resolver always comes from EdbReport.tcr_scopus, and the optional
	 * subject and area restrict which articles are counted.
	 */
	static class AnalyzerScopus extends Analyzer {
		Subject scopus_subject;
		SubjectArea scopus_subject_area;
		AnalyzerScopus(EDB ec, WorksAbs worksAbs, Works worksArg) { super(ec, worksAbs, worksArg, EdbReport.tcr_scopus); }
		AnalyzerScopus(EDB ec, WorksAbs worksAbs, Works worksArg, Subject sub) {
			this(ec, worksAbs, worksArg); 
			scopus_subject = sub;
		}
		AnalyzerScopus(EDB ec, WorksAbs worksAbs, Works worksArg, Subject sub, SubjectArea area) {
			this(ec, worksAbs, worksArg); 
			scopus_subject = sub;
			scopus_subject_area = area;
		}
		String getName(VK vk) {
			switch ( vk) {
				case Number: return "Scopus論文数";
				case CompensatedArticleImpact_00: return "FWCI=0.0";
				case CompensatedArticleImpact_02: return "FWCI=(0,0, 0.2]";
				case CompensatedArticleImpact_04: return "FWCI=(0.2, 0.4]";
				case CompensatedArticleImpact_06: return "FWCI=(0.4, 0.6]";
				case CompensatedArticleImpact_08: return "FWCI=(0.6, 0.8]";
				case CompensatedArticleImpact_10: return "FWCI=(0.8, 1.0]";
				case CompensatedArticleImpact_12: return "FWCI=(1.0, 1.2]";
				case CompensatedArticleImpact_14: return "FWCI=(1.2, 1.4]";
				case CompensatedArticleImpact_16: return "FWCI=(1.4, 1.6]";
				case CompensatedArticleImpact_18: return "FWCI=(1.6, 1.8]";
				case CompensatedArticleImpact_20: return "FWCI=(1.8, 2.0]";
				case CompensatedArticleImpact_30: return "FWCI=(2.0, 3.0]";
				case CompensatedArticleImpact_50: return "FWCI=(3.0, 5.0]";
				case CompensatedArticleImpact_100: return "FWCI=(5.0, 10.0]";
				case CompensatedArticleImpact_XX: return "FWCI>10.0";

				case Number_Top1: return "Top1%";
				case Number_Top5: return "Top5%";
				case Number_Top10: return "Top10%";
				case Number_Top25: return "Top25%";
				case Number_Top50: return "Top50%";

				case JournalImpact_Sum: return "ΣCiteScore";
				case JournalImpact_Ave: return "Ave\\{CiteScore\\}";
				case JournalImpact_Max: return "Max\\{CiteScore\\}";
				
				case CompensatedJournalImpact_Sum: return "ΣSNIP";
				case CompensatedJournalImpact_Ave: return "Ave\\{SNIP\\}";
				case CompensatedJournalImpact_Max: return "Max\\{SNIP\\}";
				
				case JournalRank_Sum: return "ΣSJR";
				case JournalRank_Ave: return "Ave\\{SJR\\}";
				case JournalRank_Max: return "Max\\{SJR\\}";
				
				case CompensatedTimesCited_Sum: return "Σ補正TC";
				case CompensatedTimesCited_Ave: return "Ave\\{補正TC\\}";
				case CompensatedTimesCited_Max: return "Max\\{補正TC\\}";

				case CompensatedArticleImpact_Sum: return "ΣFWCI";
				case CompensatedArticleImpact_Ave: return "Ave\\{FWCI\\}";
				case CompensatedArticleImpact_Max: return "Max\\{FWCI\\}";
				
				default: return super.getName(vk);
			}
		}
		/**
		 * The base pass runs first so s_article_ids holds every id seen in the works list before
		 * missing ids are computed and the extra scopus articles are added.
		 */
		void analyze() {
			super.analyze();
			EdbDate dd = new EdbDate(EdbReport.opConfig.getYearFrom()+2, EdbReport.opConfig.fiscal? 4:0, 0);
			// s_scopus_lacks starts as the seen ids that eid.idHandler claims, minus those in
			// wa.s_scopus_articles_anytime and minus those of each extra article.
			for (Logistics.Id id: s_article_ids) if ( eid.idHandler.isHandlerOf(id)) s_scopus_lacks.add( id);
			s_scopus_lacks.removeAll(wa.s_scopus_articles_anytime);
			for (EdbArticle article: wa.m_scopus_articles.values()) {
				s_scopus_lacks.removeAll(article.getLogisticsIds());
				// Extra articles are all filed under kind 0; an article sharing an id with one
				// already seen returns false and is left out of l_scopus_additionals.
				boolean st = analyze_article(0, article);
				if ( st) {
					l_scopus_additionals.add(article);
				}
			}
		}
		/**
		 * Holds extra articles for which analyze_article returned true, which includes ones later
		 * skipped for a negative citation or a subject mismatch.
		 */
		List<EdbArticle> l_scopus_additionals = new ArrayList<EdbArticle>();
		Set<Logistics.Id> s_scopus_lacks = new HashSet<Logistics.Id>();
		/**
		 * Ids are added here before the citation and subject checks, so an article that is
		 * filtered out still blocks later duplicates.
		 */
		private Set<Logistics.Id> s_article_ids = new HashSet<Logistics.Id>();
		/**
		 * Returns false only when the article is out of period, cannot be resolved, or repeats an
		 * id already seen; every other path returns true, whether or not it is counted.
		 */
		boolean analyze_article(int kind, EdbArticle article) {
			EdbDate date = article.getDate();
			if ( !WorksAbs.manager.getPeriod().isInner(date)) return false;
			int y = WorksAbs.manager.getYthFromDate(date);
			EdbArticle narticle = tcr.resolve(article);
			if ( narticle==null) return false;
			// The dedup set is the union of the ids of the local article and of the resolved one,
			// so a match on either side counts as a repeat.
			Set<Logistics.Id> set = article.getLogisticsIds();
			set.addAll(narticle.getLogisticsIds());
			// skip articles already counted under any of their ids
			for (Logistics.Id id: set) if ( s_article_ids.contains( id)) return false;
			s_article_ids.addAll(set);
			int citation = narticle.getCitation();
			// A negative citation count means the article is recorded as seen but adds nothing to
			// any counter.
			if ( citation<0) return true;
			// With a subject set, the article's journal metrics must list that subject id; missing
			// metrics also exclude it.
			if ( scopus_subject!=null) {
				JournalMetricResolver.ScopusMetrics jm_scopus = EdbReport.journalMetricResolver.resolveScopus(article);
				if ( jm_scopus==null) return true;
				if ( !jm_scopus.getSubjects().contains(scopus_subject.getId())) return true;
			}
			if ( scopus_subject_area!=null) {
				JournalMetricResolver.ScopusMetrics jm_scopus = EdbReport.journalMetricResolver.resolveScopus(article);
				if ( jm_scopus==null) return true;
				if ( !jm_scopus.getSubjectAreas().contains(scopus_subject_area.getId())) return true;
			}
			// Everything below counts the article for year y; the two filters above both have to
			// pass first.
			Result r = result[y];
			++r.articles[kind];
			++r.narticles;
			// Only the two listed collaboration codes count as international; every other code
			// leaves the international counters unchanged.
			switch ( narticle.getCollaboration().get()) {
				case 309493:
				case 309552:
					++r.intl_articles[kind];
					++r.intl_narticles;
					break;
			}
			// Each journal metric is added only when present and non-negative, so averages over
			// narticles are diluted by articles that lack it.
			JournalMetricResolver.ScopusMetrics jm = EdbReport.journalMetricResolver.resolveScopus(article);
			if ( jm!=null&&jm.m_citescore>=0) r.journal_impact.result_set(jm.m_citescore);
			if ( jm!=null&&jm.m_snip>=0) r.journal_cimpact.result_set(jm.m_snip);
			if ( jm!=null&&jm.m_sjr>=0) r.rank.result_set(jm.m_sjr);
			r.tc.result_set(citation);
			// Citations are scaled by snip/citescore when both are positive: 10 citations with
			// snip 1.5 and citescore 3.0 give 5.0.
			if ( jm!=null&&jm.m_citescore>0&&jm.m_snip>0) r.ctc.result_set(citation * jm.m_snip/ jm.m_citescore);
			ArticleMetricResolver.Metrics metrics = null;
			String scopusid = narticle.getScopus();
			// Article metrics are looked up only when the resolved article has a valid scopus id;
			// otherwise the FWCI and percentile counts are skipped.
			if ( TextUtility.textIsValid(scopusid)) metrics = EdbReport.articleMetricResolver_scopus.resolve(scopusid);
			if ( metrics!=null&&metrics.v_fwci>=0) {
				r.article_cimpact.result_set(metrics.v_fwci);
				int idx=0;
				// Picks the first bucket idx with fwci <= 0.2*idx: 0.0 goes to bucket 0, 0.5 to
				// bucket 3 (limit 0.6) and 1.1 to bucket 6 (limit 1.2).
				for (idx=0; idx<11; idx++) {
					if ( metrics.v_fwci<=0.2*idx) {
						++r.narticles_fwci[idx];
						break;
					}
				}
				// idx reaches 11 only when fwci exceeds every 0.2 step; it then falls into the
				// wider bands, for example 4.2 lands in bucket 12.
				if ( idx==11) {
					if ( metrics.v_fwci<=3.0) ++r.narticles_fwci[11];
					else if (metrics.v_fwci<=5.0) ++r.narticles_fwci[12];
					else if (metrics.v_fwci<=10.0) ++r.narticles_fwci[13];
					else ++r.narticles_fwci[14];
				}
			}
			if ( metrics!=null&&metrics.v_cb>=0) {
				eid.idHandler.createId(scopusid);
				// The thresholds are cumulative: v_cb 96 increments Top5, Top10, Top25 and Top50,
				// but not Top1.
				if ( metrics.v_cb>=99) ++r.narticles_top1;
				if ( metrics.v_cb>=95) ++r.narticles_top5;
				if ( metrics.v_cb>=90) ++r.narticles_top10;
				if ( metrics.v_cb>=75) ++r.narticles_top25;
				if ( metrics.v_cb>=50) ++r.narticles_top50;
			}
			return true;
		}
	}
	/**
	 * Evaluates a polynomial in t = 1/(1 + |z|/2) inside an exponential to get a value for |z|,
	 * then restores the sign, since the function is odd.
	 */
	public static double erf(double z) {
	    double t = 1.0 / (1.0 + 0.5 * Math.abs(z));

	    // use Horner's method
	    double ans = 1 - t * Math.exp( -z*z -  1.26551223 +
	                                                t * ( 1.00002368 +
	                                                t * ( 0.37409196 + 
	                                                t * ( 0.09678418 + 
	                                                t * (-0.18628806 + 
	                                                t * ( 0.27886807 + 
	                                                t * (-1.13520398 + 
	                                                t * ( 1.48851587 + 
	                                                t * (-0.82215223 + 
	                                                t * ( 0.17087277))))))))));
	    if (z >= 0) return  ans;
	    else        return -ans;
	}
	/**
	 * Returns n! as a double; for negative n the loop never runs and the result is 1.0.
	 */
	private static double factorial(int n) {
		if ( n==0) return 1.0;
		double r = 1.0;
		while ( n>0) r *= n--;
		return r;
	}
	/**
	 * Lower incomplete gamma for shape k2/2 at x, reduced by steps of 2 in k2 through gamma(s,x) =
	 * (s-1)gamma(s-1,x) - x^(s-1)e^-x down to the closed forms for half-integer shape 1/2 (via
	 * erf) and whole shape 1.
	 */
	private static double gamma2(int k2, double x) {
		if ( k2==0) return 1.0;
		else if ( k2==1) return Math.sqrt(Math.PI)*erf(Math.sqrt(x));
		else if ( k2==2) return 1.0 - Math.exp(-x);
		else return (k2-2)/2.0*gamma2(k2-2,x) - Math.pow(x,(k2-2)/2.0)*Math.exp(-x);
	}
	/**
	 * Complete gamma at k2/2 by the same recurrence: k2=3 gives 0.5*sqrt(pi) and k2=4 gives 1.0.
	 */
	private static double Gamma2(int k2) {
		if ( k2==0) return 1.0;
		else if ( k2==1) return Math.sqrt(Math.PI)*1.0;
		else if ( k2==2) return 1.0;
		else return (k2-2)/2.0*Gamma2(k2-2);
	}
	private static double gamma2PDF(double x, int k2, double theta) {
		return Math.pow(x/theta,k2/2.0-1.0)*Math.exp(-x/theta)/(Gamma2(k2-2)*Math.pow(theta,k2/2.0));
	}
	/**
	 * Regularized ratio, the CDF of a gamma distribution with shape k2/2 and scale theta; for k2=2
	 * and theta=1 it is 1 - e^-x.
	 */
	private static double gamma2CDF(double x, int k2, double theta) {
		return gamma2(k2,x/theta)/Gamma2(k2);
	}
	/**
	 * Divides the observed citations by the fraction expected to have arrived after years, with
	 * the CDF scale set to chl*theta.
	 */
	static double finalTimesCited(int citation, double years, double chl, int k2) {
		double tcy = citation;
	    // A non-positive half-life is reported on stderr and replaced by 10.0 so the scale stays
	    // positive.
	    if ( chl<=0) {
			System.err.println("ERROR: Aggregate Cited Half Life ("+chl+") is not positive.");
			chl = 10.0;
	    }
		double theta = 1.0;
		switch ( k2) {
			// For k2=2 the scale chl/ln2 makes the CDF exactly 0.5 at chl, so the half-life is the
			// median; k2 values other than 2, 3 and 4 use theta 1.0.
			case 2 : theta=1.0/Math.log(2.0); break;
			case 3 : theta=0.84; break;
			case 4 : theta=0.6; break;
		}
		
		// Elapsed time is years minus CITE_DELAY, floored at 0.1; for 6 citations, years 1.3333,
		// chl 2 and k2 2, the CDF at 1.0 is 1 - 2^-0.5 = 0.293, giving about 20.5.
		if ( years-CITE_DELAY<=0.1) tcy = citation / gamma2CDF(0.1, k2,chl*theta);
		else tcy = citation / gamma2CDF( years-CITE_DELAY, k2,chl*theta);
		
		// Negative or NaN projections, such as 0/0 when both the citations and the CDF are zero,
		// are reported as 0.0.
		if ( tcy<0.0 || Double.isNaN(tcy)) tcy = 0.0;
		return tcy;
	}
}
