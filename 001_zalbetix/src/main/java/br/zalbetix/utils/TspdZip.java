/*
 * Compresses pathOrigem into one zip at pathDestino, so both paths must be set through the setters
 * before compactar runs. A single file becomes one entry, and a directory has each of its direct
 * files added as entries named by file name only. Each subdirectory is first zipped into its own
 * sibling archive, which is then stored as one entry, giving zips inside the zip. Any failure is
 * rethrown as EspdZipException.
 */
package br.zalbetix.utils;

import br.zalbetix.exceptions.EspdZipException;
import br.zalbetix.types.TspdConstMessages;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.log4j.Level;

public class TspdZip {
	/**
	 * Quantidade de bytes do buffer
	 */
	static final int TAMANHO_BUFFER = 4096;
	
	private static final String CLASSNAME = TspdZip.class.getSimpleName();
	
	private String pathOrigem;
	
	private String pathDestino;
	
	private void log(String msg) {
		TspdLog.log(CLASSNAME, Level.INFO, msg);
	}
	
	public void compactar(){
		log("Iniciando compactar.");
		try {	
			FileOutputStream fosZipDestino = new FileOutputStream(new File(pathDestino));
			ZipOutputStream zipDestino = new ZipOutputStream(new BufferedOutputStream(fosZipDestino));
			File fileOrigem = new File(pathOrigem);
			if (fileOrigem.isDirectory()){
				for (File subFiles : fileOrigem.listFiles()) {
					if (subFiles.isDirectory()){
						writeFolderInZip(subFiles, zipDestino);
					} else{
						writeFilesInZip(subFiles, zipDestino);
					}
				}
			} else {
				writeFilesInZip(fileOrigem, zipDestino);
			}

			// closeEntry ends the last open entry, and close writes the zip's central directory,
			// so the archive is incomplete without it.
			zipDestino.closeEntry();
			zipDestino.close();
			fosZipDestino.close();

		} catch (Exception e) {
			throw new EspdZipException(TspdConstMessages.ERRO_COMPACTAR_ARQUIVOS, this.getClass().getName(), e.getMessage());
		}
		log("Encerrando compactar.");
	}
	
	public void writeFilesInZip(File fileToCompact, ZipOutputStream zipDestino){
		byte dados[] = new byte[TAMANHO_BUFFER];
		FileInputStream fisArquivoOrigem = null;
		BufferedInputStream bisBuffer = null;
		try {
			fisArquivoOrigem = new FileInputStream(fileToCompact);
			bisBuffer = new BufferedInputStream(fisArquivoOrigem, TAMANHO_BUFFER);			
			zipDestino.putNextEntry(new ZipEntry(fileToCompact.getName()));

			int conteudoArquivoOrigem; 
			// Each pass reads up to 4096 bytes; only the count actually read is written, and -1
			// marks the end of the file.
			while ((conteudoArquivoOrigem = bisBuffer.read(dados, 0, TAMANHO_BUFFER)) != -1) {
				zipDestino.write(dados, 0,  conteudoArquivoOrigem);
			}
			bisBuffer.close();
			fisArquivoOrigem.close();
		} catch (Exception e) {
			throw new EspdZipException(TspdConstMessages.ERRO_COMPACTAR_ARQUIVOS, this.getClass().getName(), e.getMessage());
		}
	}
	
	public void writeFolderInZip(File folderToCompact, ZipOutputStream zipDestino){
		try {	
			// The temporary archive path comes from pathDestino, not from the parent folder, e.g.
			// "/tmp/saida.zip" with folder "docs" gives "/tmp/saida_docs.zip".
			String _path = pathDestino.replace(".zip", "_" + folderToCompact.getName() +  ".zip");
			File zip = new File(_path);
			FileOutputStream fosZip = new FileOutputStream(zip);
			ZipOutputStream zop = new ZipOutputStream(new BufferedOutputStream(fosZip));
			
			File[] files = folderToCompact.listFiles();
			for (File subFile : files) {
				if (subFile.isDirectory()){
					// A nested folder gets its own temporary zip, which is stored as an entry
					// inside this folder's zip.
					writeFolderInZip(subFile, zop);
				} else{
					writeFilesInZip(subFile, zop);
				}
			}
			zop.closeEntry();
			zop.close();
			fosZip.close();
			
			// This runs only after zop is closed, so the copied archive is complete; the temporary
			// file is then passed to TspdUtils.deleteDir.
			writeFilesInZip(zip, zipDestino);	
			TspdUtils.deleteDir(zip);
		} catch (Exception e) {
			throw new EspdZipException(TspdConstMessages.ERRO_COMPACTAR_ARQUIVOS, this.getClass().getName(), e.getMessage());
		}
	}

	public String getPathDestino() {
		return pathDestino;
	}

	public void setPathDestino(String pathDestino) {
		this.pathDestino = pathDestino;
	}

	public String getPathOrigem() {
		return pathOrigem;
	}

	public void setPathOrigem(String pathOrigem) {
		this.pathOrigem = pathOrigem;
	}
	
}
