package org.sf.pkb.db;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.Term;
import org.apache.lucene.queryParser.MultiFieldQueryParser;
import org.apache.lucene.queryParser.ParseException;
import org.apache.lucene.queryParser.QueryParser;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.TopDocs;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;
import org.sf.pkb.KnowledgeInfo;
import org.sf.pkb.contentprocess.ProcessHTMLContent;
import org.sf.pkb.upgrade.Upgrade1ChangeContentToBlob;
import org.sf.pkb.util.P;

/**
 * Stores the knowledge items in the embedded Derby database "db" under the data folder and keeps
 * the Lucene index under data/index in step with it. The database and index work runs under the
 * class lock, so the UI thread and a ProcessThread can both call in.
 */
public class DBHelper {
	/**
	 * Derby's embedded driver: the database runs inside this process, and only one process can
	 * open the "db" folder at a time.
	 */
	private static final String DRIVER = "org.apache.derby.jdbc.EmbeddedDriver";
	/** Longest content that the old, non-BLOB content column holds. */
	private static final int OLD_CONTENT_MAX = 32700;
	/** Hits shown by one page of search or searchMore. */
	private static final int PAGE_SIZE = 50;
	private static final String[] SEARCH_FIELDS = { "subject", "keywords", "content" };

	/**
	 * One connection is shared by every caller. getConnection opens it again once it has been
	 * closed or cleared.
	 */
	private static Connection m_conn = null;
	/** The query of the last search, which searchMore continues. */
	private static Query m_last_query = null;

	/**
	 * Opens the database on first use, creating the database and the table when they are absent.
	 * It holds the class lock, so two threads cannot both set up the connection.
	 */
	public static synchronized Connection getConnection() throws Exception {
		if (m_conn != null && !m_conn.isClosed())
			return m_conn;
		Class.forName(DRIVER).newInstance();
		Properties props = new Properties();
		// With create=true Derby creates the database when the folder does not exist yet.
		props.put("create", "true");
		props.put("user", "user1");
		props.put("password", "user1");
		m_conn = DriverManager.getConnection("jdbc:derby:db", props);
		// Derby stores unquoted names in upper case, so the table made as pkb_knowledge is looked
		// up as PKB_KNOWLEDGE.
		ResultSet rs = m_conn.getMetaData().getTables(null, null, "PKB_KNOWLEDGE", null);
		boolean exists = rs.next();
		rs.close();
		if (!exists) {
			Statement s = m_conn.createStatement();
			// A database created here has a BLOB content column from the start, so setContent and
			// readContent always take their BLOB branch for it.
			s.execute("CREATE TABLE pkb_knowledge(id INT generated always as identity, subject VARCHAR(128), keywords VARCHAR(128), content BLOB)");
			s.close();
		}
		return m_conn;
	}

	public static synchronized void closeConnection() {
		try {
			if (m_conn != null)
				m_conn.close();
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			// The field is cleared even when close fails, so the next getConnection opens a fresh
			// connection.
			m_conn = null;
		}
	}

	/**
	 * Returns the new id, -2 when the subject is taken, or -10 when the content needed the
	 * database upgrade, which then adds the item itself.
	 */
	public static int addKnowledge(String subject, String keywords, String content) throws Exception {
		// This check runs before the lock is taken. For example, 40000 characters on a database
		// still needing the upgrade returns -10 without writing anything here.
		if (content.length() > OLD_CONTENT_MAX && Upgrade1ChangeContentToBlob.needToUpgrade()) {
			Upgrade1ChangeContentToBlob.upgrade("add", new KnowledgeInfo(-1, subject, keywords, content));
			return -10;
		}
		synchronized (DBHelper.class) {
			// The subject check and the insert run under one lock, so two adds of the same subject
			// cannot both pass the check.
			PreparedStatement stat = getConnection().prepareStatement("SELECT id FROM pkb_knowledge WHERE subject = ?");
			stat.setString(1, subject);
			ResultSet rs = stat.executeQuery();
			boolean duplicate = rs.next();
			rs.close();
			stat.close();
			if (duplicate)
				return -2;

			stat = getConnection().prepareStatement("INSERT INTO pkb_knowledge(subject,keywords,content) VALUES (?, ?, ?)",
					Statement.RETURN_GENERATED_KEYS);
			stat.setString(1, subject);
			stat.setString(2, keywords);
			setContent(stat, 3, content);
			stat.executeUpdate();
			// The identity column gives the new id.
			rs = stat.getGeneratedKeys();
			rs.next();
			int id = rs.getInt(1);
			rs.close();
			stat.close();
			// The index is written after the row, so its entry carries the id the database
			// assigned.
			updateIndex(id, subject, keywords, content);
			return id;
		}
	}

	/**
	 * Returns the id, or -10 when the content needed the database upgrade, which then saves the
	 * item itself.
	 */
	public static int saveKnowledge(int id, String subject, String keywords, String content) throws Exception {
		if (content.length() > OLD_CONTENT_MAX && Upgrade1ChangeContentToBlob.needToUpgrade()) {
			Upgrade1ChangeContentToBlob.upgrade("save", new KnowledgeInfo(id, subject, keywords, content));
			return -10;
		}
		synchronized (DBHelper.class) {
			PreparedStatement stat = getConnection().prepareStatement("UPDATE pkb_knowledge SET subject = ?, keywords = ?, content = ? WHERE id = ?");
			stat.setString(1, subject);
			stat.setString(2, keywords);
			setContent(stat, 3, content);
			stat.setInt(4, id);
			stat.executeUpdate();
			stat.close();
			// updateIndex replaces the entry with this id, so a save never leaves a second entry.
			updateIndex(id, subject, keywords, content);
			return id;
		}
	}

	public static synchronized void deleteKnowledge(int id) throws Exception {
		PreparedStatement stat = getConnection().prepareStatement("DELETE FROM pkb_knowledge WHERE id = ?");
		stat.setInt(1, id);
		stat.executeUpdate();
		stat.close();
		// The row and its index entry are removed under the same lock.
		IndexWriter writer = openIndexWriter();
		writer.deleteDocuments(new Term("id", Integer.toString(id)));
		writer.close();
	}

	/**
	 * The item with its content, or null when there is none or it cannot be read.
	 */
	public static synchronized KnowledgeInfo getKnowledgeByID(int id) {
		try {
			PreparedStatement stat = getConnection().prepareStatement("SELECT id, subject, keywords, content FROM pkb_knowledge WHERE id = ?");
			stat.setInt(1, id);
			ResultSet rs = stat.executeQuery();
			KnowledgeInfo info = null;
			if (rs.next())
				info = new KnowledgeInfo(rs.getInt(1), rs.getString(2), rs.getString(3), readContent(rs, 4));
			rs.close();
			stat.close();
			return info;
		} catch (Exception ex) {
			ex.printStackTrace();
			return null;
		}
	}

	/**
	 * The content of the item; "" when there is none or it cannot be read.
	 */
	public static String getKnowledgeContent(int id) {
		KnowledgeInfo info = getKnowledgeByID(id);
		return info == null ? "" : info.getContent();
	}

	/**
	 * Every item with id, subject and keywords, ordered by id; the content is left null.
	 */
	public static synchronized List<KnowledgeInfo> getAll() throws Exception {
		return selectAll("SELECT id, subject, keywords FROM pkb_knowledge ORDER BY id");
	}

	/**
	 * A null or blank query gives every item, by subject. Otherwise the first page of a full-text
	 * search, best hit first, ending with an entry of id -1 when more hits remain.
	 */
	public static ArrayList<KnowledgeInfo> search(String query) {
		try {
			synchronized (DBHelper.class) {
				// A blank query reads the database directly and does not touch the index.
				if (query == null || query.trim().length() == 0)
					return selectAll("SELECT id, subject, keywords FROM pkb_knowledge ORDER BY subject");
				// A new search replaces the query that searchMore continues.
				m_last_query = parse(new MultiFieldQueryParser(SEARCH_FIELDS, getAnalyzer()), query);
				return page(m_last_query, 0);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			return new ArrayList<KnowledgeInfo>();
		}
	}

	/**
	 * The hits already shown, the -1 entry dropped, followed by the next page of the last search.
	 */
	public static List<KnowledgeInfo> searchMore(List<KnowledgeInfo> current) {
		ArrayList<KnowledgeInfo> result = new ArrayList<KnowledgeInfo>();
		for (KnowledgeInfo info : current) {
			// The -1 entry is page's "more" marker. Dropping it makes result.size() the count of
			// real hits shown, which is where the next page starts: 50 hits plus the marker
			// continue at 50.
			if (info.getId() != -1)
				result.add(info);
		}
		try {
			synchronized (DBHelper.class) {
				if (m_last_query != null)
					result.addAll(page(m_last_query, result.size()));
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return result;
	}

	/**
	 * At most max hits of a Lucene query on one field, best hit first.
	 */
	public static synchronized List<KnowledgeInfo> searchField(String field, String query, int max) throws Exception {
		Query q = parse(new QueryParser(field, getAnalyzer()), query);
		List<KnowledgeInfo> result = new ArrayList<KnowledgeInfo>();
		IndexSearcher searcher = new IndexSearcher(getIndexDirectory(), true);
		try {
			ScoreDoc[] hits = searcher.search(q, max).scoreDocs;
			for (int i = 0; i < hits.length; i++)
				result.add(toInfo(searcher.doc(hits[i].doc)));
		} finally {
			searcher.close();
		}
		return result;
	}

	/**
	 * Builds the index anew from every row of the database.
	 */
	public static synchronized void rebuildIndex() throws Exception {
		// create=true discards any existing index before the rows are added.
		IndexWriter writer = new IndexWriter(FSDirectory.open(getIndexDir()), getAnalyzer(), true,
				IndexWriter.MaxFieldLength.UNLIMITED);
		try {
			Statement s = getConnection().createStatement();
			ResultSet rs = s.executeQuery("SELECT id, subject, keywords, content FROM pkb_knowledge");
			while (rs.next())
				writer.addDocument(toDocument(rs.getInt(1), rs.getString(2), rs.getString(3), readContent(rs, 4)));
			rs.close();
			s.close();
		} finally {
			writer.close();
		}
	}

	/**
	 * The index directory, built from the database first when it does not exist yet.
	 */
	static synchronized Directory getIndexDirectory() throws Exception {
		Directory dir = FSDirectory.open(getIndexDir());
		// The first use builds the index. rebuildIndex takes the same class lock, which this
		// thread already holds.
		if (!IndexReader.indexExists(dir))
			rebuildIndex();
		return dir;
	}

	private static File getIndexDir() {
		return P.DIR.getPKBDataFile("index");
	}

	private static Analyzer getAnalyzer() {
		return new StandardAnalyzer();
	}

	private static Query parse(QueryParser parser, String query) throws ParseException {
		try {
			return parser.parse(query);
		} catch (ParseException ex) {
			// A query that does not parse is retried with its special characters escaped, so it is
			// searched as plain text. A second failure throws ParseException.
			return parser.parse(QueryParser.escape(query));
		}
	}

	private static ArrayList<KnowledgeInfo> page(Query query, int start) throws Exception {
		ArrayList<KnowledgeInfo> result = new ArrayList<KnowledgeInfo>();
		IndexSearcher searcher = new IndexSearcher(getIndexDirectory(), true);
		try {
			// This asks for start + PAGE_SIZE hits and skips the first start. For example, start
			// 50 fetches 100 hits and returns hits 50 to 99.
			TopDocs docs = searcher.search(query, start + PAGE_SIZE);
			for (int i = start; i < docs.scoreDocs.length; i++)
				result.add(toInfo(searcher.doc(docs.scoreDocs[i].doc)));
			// The marker is added only when hits remain past this page. With start 50, 120 hits
			// add it and 100 hits do not.
			if (docs.totalHits > start + PAGE_SIZE)
				result.add(new KnowledgeInfo(-1, "点击这里显示更多结果...", "", null));
		} finally {
			searcher.close();
		}
		return result;
	}

	private static ArrayList<KnowledgeInfo> selectAll(String sql) throws Exception {
		ArrayList<KnowledgeInfo> result = new ArrayList<KnowledgeInfo>();
		Statement s = getConnection().createStatement();
		ResultSet rs = s.executeQuery(sql);
		while (rs.next())
			result.add(new KnowledgeInfo(rs.getInt(1), rs.getString(2), rs.getString(3), null));
		rs.close();
		s.close();
		return result;
	}

	private static KnowledgeInfo toInfo(Document doc) {
		// Content is not stored in the index, so it stays null here.
		return new KnowledgeInfo(Integer.parseInt(doc.get("id")), doc.get("subject"), doc.get("keywords"), null);
	}

	private static Document toDocument(int id, String subject, String keywords, String content) {
		// Tags of HTML content are left out of the index, so that searching "body" does not
		// find every HTML item.
		if (ProcessHTMLContent.isHTML(content))
			content = content.replaceAll("<[^>]*>", " ");
		Document doc = new Document();
		// NOT_ANALYZED keeps the id as one exact term, which updateDocument and deleteDocuments
		// match on.
		doc.add(new Field("id", Integer.toString(id), Field.Store.YES, Field.Index.NOT_ANALYZED));
		// A null subject or keywords is indexed as empty text.
		doc.add(new Field("subject", subject == null ? "" : subject, Field.Store.YES, Field.Index.ANALYZED));
		doc.add(new Field("keywords", keywords == null ? "" : keywords, Field.Store.YES, Field.Index.ANALYZED));
		// Content is searchable but not stored; it is read back from the database.
		doc.add(new Field("content", content, Field.Store.NO, Field.Index.ANALYZED));
		return doc;
	}

	private static IndexWriter openIndexWriter() throws Exception {
		// create=false appends to the index. getIndexDirectory builds the index first when it is
		// missing.
		return new IndexWriter(getIndexDirectory(), getAnalyzer(), false, IndexWriter.MaxFieldLength.UNLIMITED);
	}

	private static void updateIndex(int id, String subject, String keywords, String content) throws Exception {
		IndexWriter writer = openIndexWriter();
		// updateDocument deletes any entry with this id term and then adds the new one, so it
		// serves both new and existing ids.
		writer.updateDocument(new Term("id", Integer.toString(id)), toDocument(id, subject, keywords, content));
		writer.close();
	}

	/**
	 * UTF-8 from a BLOB column, as the upgrade writes it; the old column is read as a string.
	 */
	private static String readContent(ResultSet rs, int column) throws Exception {
		// The branch follows the column type, so the same code reads the database before and after
		// the upgrade.
		if (rs.getMetaData().getColumnType(column) == Types.BLOB) {
			byte[] bytes = rs.getBytes(column);
			return bytes == null ? "" : new String(bytes, "UTF-8");
		}
		String content = rs.getString(column);
		return content == null ? "" : content;
	}

	private static void setContent(PreparedStatement stat, int index, String content) throws Exception {
		// As in readContent, the parameter type picks bytes for BLOB and a string for the old
		// column.
		if (stat.getParameterMetaData().getParameterType(index) == Types.BLOB)
			stat.setBytes(index, content.getBytes("UTF-8"));
		else
			stat.setString(index, content);
	}
}
