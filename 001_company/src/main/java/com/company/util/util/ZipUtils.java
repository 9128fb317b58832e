/*
 * Builds and unpacks zip archives. compress writes a file or a whole directory tree to a zip file
 * path. toZip and toReFileZip stream a flat list of files to a caller's stream, the second under
 * names the caller chooses. toReFileZipAsync reads files into memory on the shared static
 * executor, then has commons-compress compress them on a three-thread pool made for that call.
 * decompress extracts a zip file into a directory. Each public method passes any exception's
 * message to BnException.of and logs the elapsed milliseconds in finally, on success or failure.
 */
package com.company.util.util;

import static java.lang.System.currentTimeMillis;

import cn.hutool.core.thread.ThreadFactoryBuilder;

import com.company.util.exception.BnException;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import org.apache.commons.compress.archivers.zip.ParallelScatterZipCreator;
import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveEntryRequest;
import org.apache.commons.compress.archivers.zip.ZipArchiveEntryRequestSupplier;
import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;
import org.apache.commons.compress.parallel.FileBasedScatterGatherBackingStore;
import org.apache.commons.compress.parallel.InputStreamSupplier;
import org.apache.commons.compress.parallel.ScatterGatherBackingStoreSupplier;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ZipUtils {

	private static final Logger log = LoggerFactory.getLogger(ZipUtils.class);

	/**
	 * Receives each Callable that writeEntriesAsCallable builds; toReFileZipAsync passes
	 * zipCreator::submit, so an entry starts compressing as soon as its bytes arrive.
	 */
	@FunctionalInterface
	private interface CallableConsumer {
		void accept(Callable<Object> c);
	}

	/**
	 * Pairs a source file with the entry name it gets inside the archive; used by toReFileZip and
	 * toReFileZipAsync.
	 */
	@NoArgsConstructor
	@Getter
	@Setter
	@EqualsAndHashCode
	@ToString
	public static class ZipReNameFile {
		private String newName;
		private File file;
	}

	/**
	 * Carries one file's full content and entry name from a reader task to the loop in
	 * writeEntriesAsCallable.
	 */
	@NoArgsConstructor
	@Getter
	@Setter
	@EqualsAndHashCode
	@ToString
	private static class AsyncZip {
		private String name;
		private byte[] content;
	}

	/**
	 * 执行打包所开启线程池默认配置
	 */
	private static ThreadPoolExecutor executor = new ThreadPoolExecutor(
			Runtime.getRuntime().availableProcessors(), Runtime.getRuntime().availableProcessors() * 2, 30,
			TimeUnit.SECONDS, new LinkedBlockingQueue<>(),
			new ThreadFactoryBuilder().setNamePrefix("batch-zip").build(), new ThreadPoolExecutor.DiscardOldestPolicy());

	/**
	 * 压缩文件
	 * 
	 * @param srcFileName
	 *            需要压缩的地址
	 * @param zipFileName
	 *            目标压缩文件
	 */
	public static void compress(String srcFileName, String zipFileName) {
		// The top-level entry name is the last element of the path, the file's or directory's own
		// name.
		compress(Paths.get(srcFileName).toFile(), zipFileName);
	}

	/**
	 * 压缩文件
	 * 
	 * @param inputFile
	 *            需要压缩的文件对象（可以是文件夹或者文件）
	 * @param zipFileName
	 *            目标压缩文件
	 */
	public static void compress(File inputFile, String zipFileName) {
		long start = currentTimeMillis();
		// Resources close in reverse order, so bo is closed first and flushes any leftover bytes
		// into out.
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zipFileName));
				BufferedOutputStream bo = new BufferedOutputStream(out)) {
			// Entry names are built with Paths.get, so they use the platform separator;
			// compressing a directory docs gives entries such as docs/a.txt.
			compress(out, inputFile, inputFile.getName(), bo);
		} catch (Exception e) {
			BnException.of(e.getMessage());
		}finally {
			log.info("压缩完成，耗时：{} ms", currentTimeMillis() - start);
		}
	}

	/**
	 * 递归压缩文件
	 * 
	 * @param out
	 * @param f
	 * @param base
	 * @param bo
	 * @throws IOException
	 */
	private static void compress(ZipOutputStream out, File f, String base, BufferedOutputStream bo)
			throws IOException {
		// A non-empty directory gets no entry of its own, only entries for what it contains; an
		// empty one gets a single entry ending in "/" so it is kept.
		if (f.isDirectory()) {
			File[] fl = f.listFiles();
			if (fl.length == 0) {
				log.info("空目录:{}", Paths.get(base, f.getName()));
				out.putNextEntry(new ZipEntry(base + "/"));
			}
			for (int i = 0; i < fl.length; i++) {
				log.info("压缩:{}", Paths.get(base, fl[i].getName()));
				compress(out, fl[i], Paths.get(base, fl[i].getName()).toString(), bo);
			}
		} else {
			// The file is copied one byte at a time from bi into the shared bo.
			out.putNextEntry(new ZipEntry(base));
			try (FileInputStream in = new FileInputStream(f); BufferedInputStream bi = new BufferedInputStream(in)) {
				int b = -1;
				while ((b = bi.read()) != -1) {
					bo.write(b); // 将字节流写入当前zip目录
				}
				// 缓冲内容须在下一个条目开始前写入当前条目
				bo.flush();
			}
		}
	}

	/**
	 * 批量压缩文件
	 * 
	 * @param srcFiles
	 *            需要压缩的文件列表
	 * @param out
	 *            压缩文件输出流
	 */
	public static void toZip(List<File> srcFiles, OutputStream out) {
		long start = currentTimeMillis();
		// Closing zos also closes the caller's out.
		try (ZipOutputStream zos = new ZipOutputStream(out)) {
			// Each file becomes a top-level entry under its simple name; two files with the same
			// name make putNextEntry throw a ZipException for a duplicate entry.
			for (File srcFile : srcFiles) {
				byte[] buf = new byte[1024];
				zos.putNextEntry(new ZipEntry(srcFile.getName()));
				int len;
				try (FileInputStream in = new FileInputStream(srcFile)) {
					while ((len = in.read(buf)) != -1) {
						zos.write(buf, 0, len);
					}
				}
				zos.closeEntry();
			}
		} catch (Exception e) {
			BnException.of(e.getMessage());
		}finally {
			log.info("压缩完成，耗时：{} ms", currentTimeMillis() - start);

		}
	}

	/**
	 * 批量压缩文件
	 * 
	 * @param srcFiles
	 *            需要压缩的文件列表
	 * @param out
	 *            压缩文件输出流
	 */
	public static void toReFileZip(List<ZipReNameFile> srcFiles, OutputStream out) {
		long start = currentTimeMillis();
		try (ZipOutputStream zos = new ZipOutputStream(out)) {
			// Same loop as toZip, but each entry is named by getNewName, so a name may carry
			// folder parts; duplicate names fail the same way.
			for (ZipReNameFile srcFile : srcFiles) {
				byte[] buf = new byte[1024];
				zos.putNextEntry(new ZipEntry(srcFile.getNewName()));
				int len;
				try (FileInputStream in = new FileInputStream(srcFile.getFile())) {
					while ((len = in.read(buf)) != -1) {
						zos.write(buf, 0, len);
					}
				}
				zos.closeEntry();
			}
		} catch (Exception e) {
			BnException.of(e.getMessage());
		}finally {
			log.info("压缩完成1，耗时：{} ms", currentTimeMillis() - start);

		}
	}

	/**
	 * 批量压缩文件
	 * 
	 * @param srcFiles
	 *            需要压缩的文件列表
	 * @param out
	 *            压缩文件输出流
	 */
	public static void toReFileZipAsync(List<ZipReNameFile> srcFiles, OutputStream out) {
		long start = currentTimeMillis();
		// Reading uses the static executor; this pool only runs compression callables and is shut
		// down in finally.
		ExecutorService es = Executors.newFixedThreadPool(3);
		try (ZipArchiveOutputStream zos = new ZipArchiveOutputStream(out)) {
			// Entry names are encoded as UTF-8.
			zos.setEncoding("UTF-8");
			// Each scatter stream is backed by its own temp file created in the default temp
			// directory.
			ScatterGatherBackingStoreSupplier supp = () -> new FileBasedScatterGatherBackingStore(
					File.createTempFile("parallelscatter", "n1"));
			ParallelScatterZipCreator zipCreator = new ParallelScatterZipCreator(es, supp);
			// Returns only after every file has been read and its callable submitted; writeTo then
			// waits for compression and appends the entries to zos in submission order, which is
			// read completion order, not list order.
			writeEntriesAsCallable(zipCreator, srcFiles, zipCreator::submit);
			zipCreator.writeTo(zos);
		} catch (Exception e) {
			BnException.of(e.getMessage());
		}finally {
			es.shutdown();
			log.info("压缩完成3，耗时：{} ms", currentTimeMillis() - start);

		}
	}

	/**
	 * Starts one reader task per file, then on the calling thread turns each read result into an
	 * entry request and hands it to consumer; the returned map holds content by entry name, a
	 * repeated name keeping the last content.
	 */
	private static Map<String, byte[]> writeEntriesAsCallable(final ParallelScatterZipCreator zipCreator,
			List<ZipReNameFile> srcFiles, final CallableConsumer consumer) {

		// Reader tasks fill the queue in completion order. The loop below takes exactly total
		// items, waiting up to 2 seconds for each, and fails when one does not come.
		BlockingQueue<AsyncZip> zipQueue = new LinkedBlockingQueue<>();
		final int total = srcFiles.size();

		// The futures are not kept, so a failed read shows up only as a missing queue item.
		srcFiles.forEach(srcFile -> CompletableFuture.runAsync(() -> {
			try (FileInputStream in = new FileInputStream(srcFile.getFile());) {
				// The buffer is sized once from available(); the loop keeps reading until it is
				// full or the stream ends, since one read may return fewer bytes.
				byte[] bytes = new byte[in.available()];
				// 读取文件内容
				int offset = 0;
				int read;
				while (offset < bytes.length && (read = in.read(bytes, offset, bytes.length - offset)) != -1) {
					offset += read;
				}
				AsyncZip asyncZip = new AsyncZip();
				asyncZip.setName(srcFile.getNewName());
				asyncZip.setContent(bytes);
				zipQueue.add(asyncZip);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}, executor));
		final Map<String, byte[]> entries = new HashMap<>();
		int curIndex = 0;
		while (curIndex < total) {
			AsyncZip asyncZip = null;
			try {
				// poll returns null on timeout; an interrupt also leaves asyncZip null and leads
				// to the same failure below.
				asyncZip = zipQueue.poll(2, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			// A file that could not be read, or took over 2 seconds, never reaches the queue.
			BnException.ofNull(asyncZip, "读取文件失败或超时");
			final byte[] payloadBytes = asyncZip.getContent();
			final ZipArchiveEntry za = createZipArchiveEntry(entries, payloadBytes, asyncZip.getName());
			// Each call of the supplier opens a fresh stream over the same bytes.
			final InputStreamSupplier iss = () -> new ByteArrayInputStream(payloadBytes);
			ZipArchiveEntryRequestSupplier zaSupplier = () -> ZipArchiveEntryRequest.createZipArchiveEntryRequest(za,
					iss);
			Callable<Object> callable = zipCreator.createCallable(zaSupplier);
			consumer.accept(callable);
			curIndex++;
		}
		return entries;

	}

	private static ZipArchiveEntry createZipArchiveEntry(final Map<String, byte[]> entries, final byte[] payloadBytes,
			String newName) {
		// The entry is stored with DEFLATED and its uncompressed size set up front, together with
		// a fixed unix mode.
		final ZipArchiveEntry za = new ZipArchiveEntry(newName);
		entries.put(za.getName(), payloadBytes);
		za.setMethod(ZipArchiveEntry.DEFLATED);
		za.setSize(payloadBytes.length);
		za.setUnixMode(33204);
		return za;
	}

	/**
	 * 解压文件
	 * 
	 * @param srcZipFileName 需要解压的文件
	 * @param dest           目标解压地址
	 */
	public static void decompress(String srcZipFileName, String dest) {
		long start = currentTimeMillis();
		try (ZipFile zf = new ZipFile(new File(srcZipFileName))) {
			Enumeration<? extends ZipEntry> entries = zf.entries();
			ZipEntry entry = null;
			while (entries.hasMoreElements()) {
				entry = entries.nextElement();
				log.info("解压 {}", entry.getName());
				// 拒绝解压到目标目录之外的条目
				Path destDir = Paths.get(dest).toAbsolutePath().normalize();
				// With dest /out, an entry named ../x normalizes to /x, which does not start with
				// /out, so an IOException is thrown and handled by the catch below.
				if (!destDir.resolve(entry.getName()).normalize().startsWith(destDir)) {
					throw new IOException("非法的压缩条目: " + entry.getName());
				}
				if (entry.isDirectory()) {
					File dir = Paths.get(dest, entry.getName()).toFile();
					dir.mkdirs();
					continue;
				}
				File file = Paths.get(dest, entry.getName()).toFile();
				// Parent directories are created only when the target is absent; the entry order
				// does not matter.
				if (!file.exists()) {
					File parentDir = Paths.get(dest, entry.getName()).getParent().toFile();
					parentDir.mkdirs();
				}
				file.createNewFile();
				InputStream is = zf.getInputStream(entry);
				// REPLACE_EXISTING overwrites both the empty file just created and any file
				// already at that path.
				Files.copy(is, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
				is.close();
			}
		} catch (Exception e) {
			BnException.of(e.getMessage());
		}finally {
			log.info("解压完成，耗时：{} ms", currentTimeMillis() - start);

		}
	}

}
