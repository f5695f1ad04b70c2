/*
 * Guards against a second Manager NeverStop instance by holding an exclusive lock on a file.
 * isNeverStopRunning creates neverstop.lock when it is missing (other names must already exist),
 * opens the file read-write, takes a non-blocking lock and registers a ShutdownHook. unlockFile,
 * run by that hook at JVM exit, releases the lock, closes the channel and deletes neverstop.lock.
 * unlockFile relies on the file and fileChannel set by an earlier successful isNeverStopRunning.
 */
package br.zalbetix.main;

import br.zalbetix.exceptions.EspdNeverStopArquivoNaoEncontradoException;
import br.zalbetix.exceptions.EspdNeverStopExecutandoException;
import br.zalbetix.types.TspdConstMessages;
import br.zalbetix.utils.TspdLog;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;

import org.apache.log4j.Level;

public class TspdNeverStopLocker {

	private File file;
	/**
	 * Becomes true once neverstop.lock exists as a regular file, and false again after unlockFile
	 * deletes it.
	 */
	private boolean running = false;
	private FileChannel fileChannel;
	private FileLock lock;

	public void unlockFile() {
		TspdLog.configure();
		try {
			if (lock != null)
				lock.release();

			fileChannel.close();
			
			// Files other than neverstop.lock are left on disk.
			if (isNeverStopLockFile(file.getName())) {
				file.delete();
				running = false;
				TspdLog.log("TspdNeverStopLocker", "Arquivo neverstop.lock excluido.", Level.INFO);
			} else {
				TspdLog.log("TspdNeverStopLocker", "Arquivo " + file.getName() + " excluido.", Level.INFO);
			}
			
		} catch (IOException e) {
			TspdLog.log("TspdNeverStopLocker", "Problema ao excluir arquivo neverstop.lock", Level.ERROR);
		}
	}

	public boolean isNeverStopRunning(String aArquivoName) {
		TspdLog.configure();
		try {
			if (isNeverStopLockFile(aArquivoName)) {
				TspdLog.log("TspdNeverStopLocker", "Realizando bloqueio para somente uma instância do Manager NeverStop.", Level.INFO);
			} else {
				TspdLog.log("TspdNeverStopLocker", "Realizando bloqueio do arquivo " + aArquivoName + " do Manager NeverStop.", Level.INFO);
			}
			
			file = new File(aArquivoName);

			if (isNeverStopLockFile(aArquivoName))
				recriarArquivoCasoJaExista();
			else 
				verificarSeArquivoExistente();

			fileChannel = new RandomAccessFile(file, "rw").getChannel();

			// Obter a trava
			lock = fileChannel.tryLock();
			// tryLock returns null when another process holds the lock; a lock already held within
			// this JVM makes it throw instead, and the catch below turns that into the same
			// exception.
			if (lock == null) {
				fileChannel.close();
				// A trava já está em posse de outro locker
				throw new EspdNeverStopExecutandoException(TspdConstMessages.ERRO_NEVERSTOP_EXECUTANDO_EXCEPTION, "TspdNeverStopLocker", "");
			}

			// anexa Shutdown hook para se livrar da trava 
			// ao sair do JVM
			ShutdownHook shutdownHook = new ShutdownHook(this);
			// A hook is added on every successful call, so each call leads to its own unlockFile
			// at exit.
			Runtime.getRuntime().addShutdownHook(shutdownHook);

			// Other lock files report true after locking; neverstop.lock reports the running flag
			// set while the file was prepared.
			if (!isNeverStopLockFile(aArquivoName)) return true;
			return running;
			
		} catch (Exception e) {
			// Every failure, including a missing file reported by verificarSeArquivoExistente, is
			// rethrown as the 'already running' exception.
			throw new EspdNeverStopExecutandoException(TspdConstMessages.ERRO_NEVERSTOP_EXECUTANDO_EXCEPTION, "TspdNeverStopLocker", "");
		}
	}

	private void verificarSeArquivoExistente() {
		if (!file.exists())
			throw new EspdNeverStopArquivoNaoEncontradoException(TspdConstMessages.ERRO_ARQUIVONAOEXISTE_EXCEPTION, "TspdNeverStopLocker", file.getName());
	}

	private void recriarArquivoCasoJaExista() throws IOException {
		if (!file.exists()) {
			file.createNewFile();
			running = true;
		} else {
			// An existing neverstop.lock path that is a directory cannot be locked, so it is
			// reported with the 'already running' exception.
			boolean result = file.isFile();
			if (result) {
				running = true;
			} else {
				throw new EspdNeverStopExecutandoException(TspdConstMessages.ERRO_NEVERSTOP_EXECUTANDO_EXCEPTION, "TspdNeverStopLocker", "");
			}
		}
	}

	private boolean isNeverStopLockFile(String aArquivoName) {
		// Exact, case-sensitive match on the whole string, so a path such as dir/neverstop.lock is
		// handled as an ordinary lock file.
		return aArquivoName.equals("neverstop.lock");
	}

	public boolean isRunning() {
		return running;
	}

	public void setRunning(boolean running) {
		this.running = running;
	}

	public FileChannel getFileChannel() {
		return fileChannel;
	}

	public void setFileChannel(FileChannel fileChannel) {
		this.fileChannel = fileChannel;
	}

	public FileLock getLock() {
		return lock;
	}

	public void setLock(FileLock lock) {
		this.lock = lock;
	}

	static class ShutdownHook extends Thread {

		private TspdNeverStopLocker locker = null;

		public ShutdownHook(TspdNeverStopLocker locker) {
			this.locker = locker;
		}

		@Override
		public void run() {
			this.locker.unlockFile();
		}

	}
}
