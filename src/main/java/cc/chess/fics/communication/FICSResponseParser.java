package cc.chess.fics.communication;

import cc.chess.fics.data.FICSPlayer;
import cc.chess.fics.data.FingerData;
import cc.chess.fics.data.GameOffer;
import cc.chess.fics.data.HistoryItem;
import cc.chess.fics.data.ViewableGame;
import cc.chess.util.Logger;
import cc.chess.util.StringUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.StringTokenizer;

public class FICSResponseParser {
	/**
	 * Dispatches a tagged reply to the parser chosen by its second field. The input is expected to
	 * start with one character, a number, char 22, a second number and char 22 again; otherwise
	 * parseInt throws. Unknown codes return null, and code 85 returns the Integer 9 without
	 * reading the body.
	 */
	public Object parseTaggedCommand(String command_start) {
		//the reply starts with two numbers separated by char 22; the second one selects the parser
		int command_first = Integer.parseInt(StringUtils.substringBefore(command_start, "" + (char)22).substring(1)); 
		int command_second = Integer.parseInt(StringUtils.substringBefore(StringUtils.substringAfter(command_start,"" + (char)22),"" + (char)22));

		switch(command_second){  
		// Each parser gets the text after the first occurrence of its code plus char 22, so it
		// depends on that code not showing up earlier in the reply.
		case 37 : return parseFingerResponse(StringUtils.substringAfter(command_start, "37" + (char)22));
		case 43 : return parseGames(StringUtils.substringAfter(command_start, "43" + (char)22));
		case 51 : return parseHistory(StringUtils.substringAfter(command_start, "51" + (char)22));
		case 85 : return 9;
		// This parser alone gets the whole reply, header included.
		case 146 : return parseWhoResponse(command_start);
		case 157 : return parseSought(StringUtils.substringAfter(command_start, "157" + (char)22));
		}
		return null;
	}

	/**
	 * Parses up to three player entries per line. Each entry is a short rating-like field of 1 to
	 * 5 characters ending in a state mark (space, ^, ~, :, #, . or &), followed by a name that
	 * runs to the next space. Entries whose names contain "(C)" or are empty are left out.
	 */
	private Object parseWhoResponse(String command_start){
		List players = new ArrayList<FICSPlayer>();
		// Lines are split on "\n\r", in that order, so a reply that uses "\r\n" comes back as a
		// single line.
		String[] lines = command_start.toString().split("\n\r");
		for(String line : lines){
			Logger.log(line);
			try {
				int length = line.length();
				if(length == 0)
				{
					// The first empty line ends the whole parse, and any lines after it are
					// skipped.
					break;
				}
				FICSPlayer current_player = new FICSPlayer();
				FICSPlayer current_player1 = new FICSPlayer();  
				FICSPlayer current_player2 = new FICSPlayer();
				int dd=0;
				char d;  
				d = line.charAt(dd);
				int e = 0;
				// Scans forward from the line start until it finds a state mark. It gives up after
				// 6 characters, and the catch stops it at the end of the line.
				while(true)
				{
					e++;
					try{
						d = line.charAt(dd + e);
						if(d == ' ' || d == '^' || d == '~' || d== ':' || d == '#' || d == '.' || d == '&' || e > 6 || (dd + e) > 100){
							break;
						}
					}
					catch(StringIndexOutOfBoundsException f)
					{
						f.printStackTrace();
						break;
					}   		
				}
				// For example, "1500^name" stops with e=4 at '^', so the name starts at index 5.
				// An entry of 6 or more characters before the mark skips the rest of the line.
				if(e<= 5 && e >= 1)
				{
					int i=dd+e+1;
					d = line.charAt(dd+e);
					if(d == ' ' || d == '^' || d == '~' || d== ':' || d == '#' || d == '.' || d == '&')
					{
						current_player.setCurrentState("" + d);
					}
					else{	continue;}
					String name="";
					d = line.charAt(i);
					name = name + d;
					i++;
					while(true)
					{
						if(i >= length)
						{
							break;
						}
						d = line.charAt(i);  
						if(d == ' ')
						{
							break;
						}
						name = name + d;
						i++;
						if(i > 100)
						{
							break;
						}
					}
					name = name.trim();
					current_player.setName(name);
					if(!current_player.getName().contains("(C)")){
						if(!current_player.getName().equals("")){
							players.add(current_player);
						}
					}
					Logger.log("Player 2");
					try{
						// Skips the spaces that separate one entry column from the next. Running
						// off the end of the line means there is no second entry, so the parser
						// moves on to the next line.
						while(true)
						{
							d = line.charAt(i);
							if(d == ' ')
							{
								i++;
							}
							else
							{
								break;	
							}
							if(i > 150)
							{
								break;
							}
						}
					}
					catch(IndexOutOfBoundsException f)
					{
						continue;
					}
					dd=i;
					d = line.charAt(dd);
					e = 0;
					// This scan has no bounds catch of its own. A line that ends early throws here
					// and is caught by the outer handler, which keeps the players already added.
					while(true)
					{
						e++;
						dd++;
						d = line.charAt(dd);
						if(d == ' ' || d == '^' || d == '~' || d== ':' || d == '#' || d == '.' || d == '&' || e > 6 || dd > 200){
							break;
						}
					}
					if(e<= 5 && e >= 1)
					{
						// dd now points past the mark: charAt(dd - 1) is the mark and dd is the
						// first name character.
						dd++;
						d = line.charAt(dd - 1);
						if(d == ' ' || d == '^' || d == '~' || d== ':' || d == '#' || d == '.' || d == '&')
						{
							current_player1.setCurrentState("" + d);
						}
						else{	continue;}
						String secondname="";
						d = line.charAt(dd);
						secondname = secondname + d;
						dd++;
						while(true){
							if(dd >= length){
								break;
							}
							d = line.charAt(dd);  
							if(d == ' '){
								break;
							}
							secondname = secondname + d;
							dd++;
							if(dd > 150){
								break;
							}
						}
						secondname = secondname.trim();
						current_player1.setName(secondname);
						if(!current_player1.getName().contains("(C)")){
							if(!current_player1.getName().equals("")){
								players.add(current_player1);
							}
						}
						Logger.log("Player 3");

						try{
							while(true){
								d = line.charAt(dd);
								if(d == ' ')
								{
									dd++;
								}else{break;}
								if(dd > 150)
								{break;}
							}
						}
						catch(IndexOutOfBoundsException f)
						{
							continue;
						}
						int ee = 0;
						d = line.charAt(dd);
						while(true)
						{
							dd++;
							ee++;
							d = line.charAt(dd);
							if(d == ' ' || d == '^' || d == '~' || d== ':' || d == '#' || d == '.' || d == '&' || ee > 6 || dd > 200){
								break;
							}
						}
						if(ee<= 5 && ee >= 1)
						{
							dd++;
							d = line.charAt(dd - 1);
							if(d == ' ' || d == '^' || d == '~' || d== ':' || d == '#' || d == '.' || d == '&')
							{
								current_player2.setCurrentState("" + d);
							}
							else{	continue;}
							String thirdname="";
							d = line.charAt(dd);
							thirdname = thirdname + d;
							dd++;
							while(true){
								if(dd >= length){
									break;
								}
								d = line.charAt(dd);  
								if(d == ' '){
									break;
								}
								thirdname = thirdname + d;
								dd++;
								if(dd > 200){
									break;
								}
							}
							thirdname = thirdname.trim();
							current_player2.setName(thirdname);
							if(!current_player2.getName().contains("(C)")){
								if(!current_player2.getName().equals("")){
									players.add(current_player2);
								}
							}
						}
					}	
				} 
			} catch (Exception e) {
				e.printStackTrace();
			}


		}
		Logger.log("leaving the parser. " + players.size() );
		return players;
	}

	/**
	 * Reads rating rows that follow a header line containing "win", "loss" and "draw". The first
	 * token picks the category, and later tokens fill the rating, wins, losses, draws and best
	 * value by their position. The same loop also collects total time online and the "% of life
	 * online" date.
	 */
	private Object parseFingerResponse(String command_start) {
		FingerData fingerData = new FingerData();
		try{
			String finger = command_start;
			String lines[] = finger.split("\n");
			if(lines != null)
			{
				boolean check = false;
				int length = lines.length;
				for(int j=0;j<length;j++)
				{
					String line = lines[j];
					// check is only set after the header line has been handled, so the header
					// itself is never read as a rating row.
					if(check){
						StringTokenizer stringtokenizer = new StringTokenizer(line);
						int count=0;
						while(stringtokenizer.hasMoreTokens())
						{
							String token = stringtokenizer.nextToken();
							count++;

							if(count==1){
								if(token.contains("Blitz")){
									while(stringtokenizer.hasMoreTokens())
									{
										token = stringtokenizer.nextToken();
										// count is still 1 when the first value token arrives, so
										// that token is taken as the rating. Token position 2 is
										// skipped.
										if(count==1)
										{
											fingerData.setBlitzRating(token);
										}else if(count==3)
										{
											fingerData.setBlitzWins(token);
										}
										else if(count==4)
										{
											fingerData.setBlitzLosses(token);
										}
										else if(count==5)
										{
											fingerData.setBlitzDraw(token);
										}
										else if(count==7)
										{
											fingerData.setBlitzBest(token);
										}
										count++;
									}
								}
								if(token.contains("Standard")){
									while(stringtokenizer.hasMoreTokens())
									{
										token = stringtokenizer.nextToken();
										if(count==1)
										{
											fingerData.setStandardRating(token);
										}else if(count==3)
										{
											fingerData.setStandardWins(token);
										}
										else if(count==4)
										{
											fingerData.setStandardLosses(token);
										}
										else if(count==5)
										{
											fingerData.setStandardDraw(token);
										}
										else if(count==7)
										{
											fingerData.setStandardBest(token);
										}
										count++;
									}
								}
								if(token.contains("Lightning")){
									while(stringtokenizer.hasMoreTokens())
									{
										String lightningToken = stringtokenizer.nextToken();
										if(count==1)
										{
											fingerData.setLightningRating(lightningToken);
										}else if(count==3)
										{
											fingerData.setLightningWins(lightningToken);
										}
										else if(count==4)
										{
											fingerData.setLightningLosses(lightningToken);
										}
										else if(count==5)
										{
											fingerData.setLightningDraw(lightningToken);
										}
										else if(count==7)
										{
											fingerData.setLightningBest(lightningToken);
										}
										count++;
									}
								}
							}
						}			
					}
					// The header line turns row reading on, and the "Total time online" line turns
					// it off again.
					if(line.contains("win") && line.contains("loss") && line.contains("draw")){
						check = true;
					}
					if(line.contains("Total time online: ")){
						String string = StringUtils.substringAfter(line, "Total time online: ");
						// "days" is tested before "day", and "hrs"/"mins" before "hr"/"min", so
						// the longer unit is not cut short.
						if(string.contains("days")){
							fingerData.setTotalDaysOnline(StringUtils.substringBefore(string, "days").trim());
						}else if(string.contains("day")){
							fingerData.setTotalDaysOnline(StringUtils.substringBefore(string, "day").trim());
						}
						if(string.contains("hrs")){
							String string2 = StringUtils.substringBefore(string, "hrs");
							// Keeps only the text after the last comma, so "2 days, 5 hrs" gives
							// "5".
							while(string2.contains(",")){
								string2 = StringUtils.substringAfter(string2, ",");
							}
							fingerData.setTotalHoursOnline(string2.trim());
						}else if(string.contains("hr")){
							String string2 = StringUtils.substringBefore(string, "hr");
							while(string2.contains(",")){
								string2 = StringUtils.substringAfter(string2, ",");
							}
							fingerData.setTotalHoursOnline(string2.trim());
						}
						if(string.contains("mins")){
							String string3 = StringUtils.substringBefore(string, "mins");
							while(string3.contains(",")){
								string3 = StringUtils.substringAfter(string3, ",");
							}
							fingerData.setTotalMinutesOnline(string3.trim());
						}else if(string.contains("min")){
							String string3 = StringUtils.substringBefore(string, "min");
							while(string3.contains(",")){
								string3 = StringUtils.substringAfter(string3, ",");
							}
							fingerData.setTotalMinutesOnline(string3.trim());
						}
						check=false;
					}
					if(line.contains("% of life online: ")){
						String string = StringUtils.substringAfter(line, "% of life online: ");
						if(string.contains("(since")){
							fingerData.setTotalLifeOnline(StringUtils.substringBefore(string, "(since").trim());
						}
						string = StringUtils.substringAfter(string, "(since");
						StringTokenizer tokenizer = new StringTokenizer(string);
						// Skips the first token after "(since", which is taken to be the weekday.
						tokenizer.nextToken();
						String day = null;
						int month = 0;
						String year = null;
						if(tokenizer.hasMoreTokens()){
							String string2 = tokenizer.nextToken();
							if(string2.equals("Jan")){
								month = 0;
							}else if(string2.equals("Feb")){
								month = 1;
							}else if(string2.equals("Mar")){
								month = 2;
							}else if(string2.equals("Apr")){
								month = 3;
							}else if(string2.equals("May")){
								month = 4;
							}else if(string2.equals("Jun")){
								month = 5;
							}else if(string2.equals("Jul")){
								month = 6;
							}else if(string2.equals("Aug")){
								month = 7;
							}else if(string2.equals("Sep")){
								month = 8;
							}else if(string2.equals("Oct")){
								month = 9;
							}else if(string2.equals("Nov")){
								month = 10;
							}else if(string2.equals("Dec")){
								month = 11;
							}
						}
						if(tokenizer.hasMoreTokens()){
							day = tokenizer.nextToken();
							if(day!= null){
								if(day.contains(",")){
									day = day.replace(",", "");
								}
							}
						}
						// Two tokens between the day and the year are skipped, which fits a time
						// and a zone.
						if(tokenizer.hasMoreTokens()){
							tokenizer.nextToken();
						}
						if(tokenizer.hasMoreTokens()){
							tokenizer.nextToken();
						}
						if(tokenizer.hasMoreTokens()){
							year = tokenizer.nextToken();
							if(year!=null){
								if(year.contains(")")){
									year = year.replace(")", "");

								}
							}
						}
						// The date is set only when both day and year were found. A month that is
						// not recognised stays 0 (January). Calendar keeps the current time of
						// day.
						if(year!=null && day!=null){
							Calendar cal = Calendar.getInstance();
							cal.set(Integer.parseInt(year), month, Integer.parseInt(day));
							fingerData.setTotalLifeOnlineSince(cal.getTime());
						}
					}
				}
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}
		return fingerData;
	}

	/**
	 * Builds one HistoryItem per line with at least 10 tokens, skipping header lines. Items are
	 * inserted at the front, so the list comes out in reverse line order. If nothing parses, the
	 * list holds a single empty HistoryItem and is never empty.
	 */
	private Object parseHistory(String command_start) {
		// The token buffer is shared across lines and cleared after each one, also after one that
		// throws. A line with more than 40 tokens throws, and that line is skipped.
		String[] tokens = new String[40];
		List<HistoryItem> also = new ArrayList();
		String s4 = command_start;
		String[] data4 = s4.split("\n");
		if(data4 != null)
		{
			for(String s5 : data4)
			{   
				int count=0;
				try{
					if(s5!=null)
					{
						if(s5.contains("History for ") || (s5.contains("ECO") && s5.contains("Opponent"))){
							continue;
						}else{
							StringTokenizer stringtokenizer4 = new StringTokenizer(s5);
							while(stringtokenizer4.hasMoreTokens())
							{
								tokens[count] = stringtokenizer4.nextToken();	
								count++;
							}
							if(count >= 10){
								String userresult = tokens[1]; 
								String useroldelo = tokens[2];
								String usercolor = tokens[3];
								String opponentoldelo = tokens[4];
								String opponentname = tokens[5];
								HistoryItem newhistoryitem = new HistoryItem();
								newhistoryitem.setOpponentName(opponentname);
								newhistoryitem.setUserColor(usercolor);
								newhistoryitem.setUserResult(userresult);
								String day_of_the_week=tokens[6];
								int i=6;
								// Walks from token 6 to the weekday; the month is the token right
								// after it. A null slot ends the walk, and the month then defaults
								// to January.
								while(day_of_the_week!=null)
								{
									if(day_of_the_week.equals("Mon") || day_of_the_week.equals("Tue") || day_of_the_week.equals("Wed")
											|| day_of_the_week.equals("Thu") || day_of_the_week.equals("Fri")
											|| day_of_the_week.equals("Sat") || day_of_the_week.equals("Sun"))
									{
										i++;
										break;
									}    	  
									i++;	      	    	  
									day_of_the_week = tokens[i];    	  
								}
								int month = 0;
								if(tokens[i]!=null)
								{
									if(tokens[i].equals("Jan")){
										month=0;
									}else if(tokens[i].equals("Feb")){
										month=1;
									}else if(tokens[i].equals("Mar")){
										month=2;
									}else if(tokens[i].equals("Apr")){
										month=3;
									}else if(tokens[i].equals("May")){
										month=4;
									}else if(tokens[i].equals("Jun")){
										month=5;
									}else if(tokens[i].equals("Jul")){
										month=6;
									}else if(tokens[i].equals("Aug")){
										month=7;
									}else if(tokens[i].equals("Sep")){
										month=8;
									}else if(tokens[i].equals("Oct")){
										month=9;
									}else if(tokens[i].equals("Nov")){
										month=10;
									}else if(tokens[i].equals("Dec")){
										month=11;
									}
								}

								String day_of_the_month = StringUtils.substringBefore(tokens[i+1], ",");
								// The year is three tokens after the day of the month, which skips
								// the time and the zone.
								String year = tokens[i+1+3];
								Calendar cal = Calendar.getInstance();
								cal.set(Integer.parseInt(year), month, Integer.parseInt(day_of_the_month));
								newhistoryitem.setDate(cal.getTime());
								also.add(0, newhistoryitem);
							}
						}
					}
					for(int i4 = 0; i4 < 40; i4++)
					{
						tokens[i4] = null;
					} 
				}catch(Exception ex){
					ex.printStackTrace();
					for(int i4 = 0; i4 < 40; i4++)
					{
						tokens[i4] = null;
					}
				}
			}
		}
		if(also.size() == 0)
			also.add(new HistoryItem());
		return also;
	}
	
	/**
	 * Builds a ViewableGame from each line with at least 15 tokens. Examined, setup and "[p" lines
	 * are skipped. The leading fields come from tokens, and the rest is sliced around "[", "]",
	 * "-", "(", ")" and ":" in the raw line.
	 */
	private Object parseGames(String lines) {
		String[] tokens = new String[20];
		List<ViewableGame> also = new ArrayList();
		String s3 = lines;
		String data3[] = s3.split("\n");
		if(data3 != null)
		{
			for(String s4 : data3)
			{   
				try {
					if(s4!=null)
					{
						if(s4.contains("(Exam.") || s4.contains("[p") || s4.contains("(Setup")){
							continue;
						}
						else{
							int count=0;
							StringTokenizer stringtokenizer3 = new StringTokenizer(s4);
							while(stringtokenizer3.hasMoreTokens())
							{
								tokens[count] = stringtokenizer3.nextToken();	
								count++;
							}
							if(count >= 15)
							{
								 String game_number =tokens[0];
								 String white_rating =tokens[1];
								 String white_nick =tokens[2];
								 String black_rating =tokens[3];
								 String black_nick =tokens[4];

								 // The bracket content is read at fixed places: character 0 is the
								 // rated flag, character 1 the private flag, 2 to 4 one field and
								 // 5 to 8 another. Fewer than 9 characters throws, and the line is
								 // skipped.
								 String rate_string = (StringUtils.substringBefore(StringUtils.substringAfter(s4, "["), "]")).trim();
								 String is_it_rated = "" + rate_string.charAt(0);
								 String is_it_private = "" + rate_string.charAt(1);
								 String string5="";
								 string5 = string5 + rate_string.charAt(2);
								 string5 = string5 + rate_string.charAt(3);
								 string5 = string5 + rate_string.charAt(4);
								 string5 = string5.trim();
								 String string6 ="";
								 string6 = string6 + rate_string.charAt(5);
								 string6 = string6 + rate_string.charAt(6);
								 string6 = string6 + rate_string.charAt(7);
								 string6 = string6 + rate_string.charAt(8);
								 string6 = string6.trim();
								 String type_description = StringUtils.substringAfter(s4, "]");
								 String time_control = StringUtils.substringBefore(type_description, "-").trim();
								 String game_type = StringUtils.substringBefore(StringUtils.substringAfter(type_description, "-"), "(").trim();
								 String rating = StringUtils.substringBefore(StringUtils.substringAfter(type_description, "("), ")").trim();
								 String whiteelo = StringUtils.substringBefore(rating, "-").trim();
								 String blackelo = StringUtils.substringAfter(rating, "-").trim();
								 String additional_information = StringUtils.substringBefore(StringUtils.substringAfter(type_description, ")"), ":").trim();
								 String move_number = StringUtils.substringAfter(StringUtils.substringAfter(type_description, ")"), ":").trim();
								 ViewableGame item = new ViewableGame(game_number, white_rating, white_nick, black_rating, black_nick, is_it_rated, is_it_private, string5, string6, time_control, game_type, whiteelo, blackelo, additional_information, move_number);
								 also.add(item);
								
							}
						}
					}
					for(int i3 = 0;i3 < 20; i3++)
					{
						tokens[i3] = null;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return also;
	}
	
	/**
	 * Builds a GameOffer from each line with more than 6 tokens. All ten slots are passed in, so
	 * any slot not filled is null.
	 */
	private List<GameOffer> parseSought(String lines) {
		String[] tokens = new String[12];
		List<GameOffer> also = new ArrayList<GameOffer>();
		String s = lines;
		String data[] = s.split("\n");
		if(data != null)
			for(String s2 : data)
			{
				try {
					StringTokenizer stringtokenizer = new StringTokenizer(s2);
					int counter = 0;
					while(stringtokenizer.hasMoreTokens())
					{
						String aff = stringtokenizer.nextToken();
						//without a bracketed token at position 7 that slot stays empty
						if(counter == 7 && !aff.contains("[")){  
							// Skips slot 7 so the token moves to slot 8. A line with 12 or more
							// tokens overruns the buffer, and that line is skipped.
							counter++;
						}
						tokens[counter] = aff;
						counter++;
					}
					if(counter>6){ 
						GameOffer newGameOffer = new GameOffer(tokens[0], tokens[1] , tokens[2], tokens[3], tokens[4], tokens[5], tokens[6], tokens[7], tokens[8], tokens[9]);
						also.add(newGameOffer);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				for(int l = 0; l < 12; l++){  
					tokens[l] = null;
				}  
			}
		return also;
	}
}
