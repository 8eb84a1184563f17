-- Stand-in, on PostgreSQL, for the Oracle server that the as4 services are written for: its
-- tables and views (as4 and the ad4 dictionaries), a few seed rows, and one function for each
-- PL/SQL routine that the services call, in a schema named like its package. Errors that the
-- routines refuse with are raised as 'ORA-20xxx: [CODICE] message', as the Oracle ones read.
-- Run at every start (spring.sql.init); it keeps the rows that are already there.

create sequence if not exists as4_sq;

create table if not exists ad4_stati (stato bigint primary key, denominazione varchar(100) not null, stato_territorio bigint);
create table if not exists ad4_province (provincia bigint primary key, denominazione varchar(100) not null);
create table if not exists ad4_comuni (id bigint primary key, comune bigint not null, denominazione varchar(100) not null,
  provincia bigint references ad4_province, stato bigint references ad4_stati, data_soppressione date);
create table if not exists ad4_ruoli (ruolo varchar(8) primary key, descrizione varchar(100));
create table if not exists ad4_utenti (utente varchar(8) primary key, nominativo varchar(100), soggetto bigint);
create table if not exists ad4_utenti_ruoli (utente varchar(8) references ad4_utenti, ruolo varchar(8) references ad4_ruoli, primary key (utente, ruolo));

create table if not exists tipi_soggetto (tipo_soggetto varchar(1) primary key, descrizione varchar(60) not null, flag_trg varchar(1),
  categoria_tipo_soggetto varchar(2), version bigint, utente_aggiornamento varchar(8), data_aggiornamento date);
create table if not exists tipi_recapito (id_tipo_recapito bigint primary key, descrizione varchar(60) not null unique, unico varchar(2),
  importanza bigint, version bigint, utente_aggiornamento varchar(8), data_aggiornamento date);
create table if not exists tipi_contatto (id_tipo_contatto bigint primary key, descrizione varchar(60) not null unique, unico varchar(2),
  importanza bigint, tipo_spedizione varchar(10), version bigint, utente_aggiornamento varchar(8), data_aggiornamento date);

create table if not exists anagrafici (id_anagrafica bigint primary key, ni bigint not null, dal date not null, al date,
  cognome varchar(240) not null, nome varchar(40), sesso varchar(1), data_nas date, provincia_nas bigint, comune_nas bigint,
  luogo_nas varchar(30), codice_fiscale varchar(16), codice_fiscale_estero varchar(40), partita_iva varchar(11),
  cittadinanza varchar(3), gruppo_ling varchar(4), competenza varchar(8), competenza_esclusiva varchar(1),
  tipo_soggetto varchar(1) references tipi_soggetto, stato_cee varchar(2), partita_iva_cee varchar(14), fine_validita date,
  stato_soggetto varchar(1), denominazione varchar(240), note varchar(240), version bigint, utente varchar(8), data_agg date,
  unique (ni, dal));
create table if not exists recapiti (id_recapito bigint primary key, ni bigint not null, dal date not null, al date,
  descrizione varchar(60), id_tipo_recapito bigint not null references tipi_recapito, indirizzo varchar(40), provincia bigint,
  comune bigint, cap varchar(5), presso varchar(40), importanza bigint, competenza varchar(8), competenza_esclusiva varchar(1),
  version bigint, utente_aggiornamento varchar(8), data_aggiornamento date);
create table if not exists contatti (id_contatto bigint primary key, id_recapito bigint not null references recapiti, dal date not null,
  al date, valore varchar(240) not null, id_tipo_contatto bigint not null references tipi_contatto, note varchar(240),
  importanza bigint, competenza varchar(8), competenza_esclusiva varchar(1), version bigint, utente_aggiornamento varchar(8),
  data_aggiornamento date);

create or replace view as4_v_tipi_soggetto as select * from tipi_soggetto;
create or replace view as4_v_tipi_recapito as select * from tipi_recapito;
create or replace view as4_v_tipi_contatto as select * from tipi_contatto;

-- provincia and comune are stored as codes (a state's code in place of the province abroad); the
-- views give the ids of the ad4 dictionaries: the province under 200, the state, and the comune
-- as provincia * 1000 + comune.
create or replace view as4_v_recapiti as
select id_recapito, version, ni, dal, al, descrizione, id_tipo_recapito, indirizzo,
       case when provincia < 200 then provincia end as provincia,
       case when provincia >= 200 then provincia when provincia is not null then 100 end as stato,
       provincia * 1000 + comune as comune, cap, presso, competenza, competenza_esclusiva,
       utente_aggiornamento, data_aggiornamento, importanza
  from recapiti;
create or replace view as4_v_contatti as select * from contatti;
create or replace view as4_v_anagrafici as
select id_anagrafica, version, ni, dal, al, cognome, nome, sesso, data_nas,
       case when provincia_nas < 200 then provincia_nas end as provincia_nas,
       provincia_nas * 1000 + comune_nas as comune_nas,
       case when provincia_nas >= 200 then provincia_nas when provincia_nas is not null then 100 end as stato_nas,
       luogo_nas, codice_fiscale, codice_fiscale_estero, partita_iva, cittadinanza, gruppo_ling, competenza,
       competenza_esclusiva, tipo_soggetto, stato_cee, partita_iva_cee, fine_validita, stato_soggetto,
       coalesce(denominazione, trim(cognome || ' ' || coalesce(nome, ''))) as denominazione, note, utente, data_agg,
       upper(trim(cognome || ' ' || coalesce(nome, ''))) as denominazione_ricerca
  from anagrafici;

-- The recapiti valid today with their telephone (tipo contatto 1) and fax (2).
create or replace view as4_v_recapiti_correnti as
select v.*,
       (select c.valore from contatti c where c.id_recapito = v.id_recapito and c.id_tipo_contatto = 1 and coalesce(c.al, current_date) >= current_date limit 1) as tel,
       (select c.valore from contatti c where c.id_recapito = v.id_recapito and c.id_tipo_contatto = 2 and coalesce(c.al, current_date) >= current_date limit 1) as fax
  from as4_v_recapiti v where coalesce(v.al, current_date) >= current_date;

-- Subjects: each version of anagrafici with its current residence (tipo recapito 1) and domicile (2).
create or replace view as4_v_soggetti as
select a.ni, a.dal, a.nome, a.cognome, a.denominazione_ricerca as nominativo_ricerca, a.sesso, a.luogo_nas, a.data_nas,
       a.provincia_nas, a.comune_nas, a.stato_nas, a.tipo_soggetto, a.denominazione, a.codice_fiscale,
       a.codice_fiscale_estero, a.partita_iva, null::varchar as indirizzo_web, a.note,
       r.provincia as provincia_res, r.comune as comune_res, r.stato as stato_res, r.indirizzo as indirizzo_res,
       r.cap as cap_res, r.tel as tel_res, r.fax as fax_res, a.cittadinanza,
       d.provincia as provincia_dom, d.comune as comune_dom, d.stato as stato_dom, d.indirizzo as indirizzo_dom,
       coalesce(r.presso, d.presso) as presso, d.cap as cap_dom, d.tel as tel_dom, d.fax as fax_dom,
       a.data_agg, a.utente as utente_agg, a.competenza, a.competenza_esclusiva, a.al,
       (select u.utente from ad4_utenti u where u.soggetto = a.ni limit 1) as utente, a.partita_iva_cee
  from as4_v_anagrafici a
  left join lateral (select * from as4_v_recapiti_correnti v where v.ni = a.ni and v.id_tipo_recapito = 1 order by v.dal desc limit 1) r on true
  left join lateral (select * from as4_v_recapiti_correnti v where v.ni = a.ni and v.id_tipo_recapito = 2 order by v.dal desc limit 1) d on true;
create or replace view as4_v_soggetti_storico as select * from as4_v_soggetti;
create or replace view as4_v_soggetti_correnti as
select * from as4_v_soggetti where dal <= current_date and coalesce(al, current_date) >= current_date;

-- Seed: the user of the sign-in stand-in, a few stati, province, comuni and types.
insert into ad4_ruoli values ('AMM', 'Amministratore'), ('CONS', 'Consultazione') on conflict do nothing;
insert into ad4_utenti values ('AS4', 'AMMINISTRATORE AS4', null), ('GUEST', 'OSPITE', null) on conflict do nothing;
insert into ad4_utenti_ruoli values ('AS4', 'AMM'), ('GUEST', 'CONS') on conflict do nothing;
insert into ad4_stati values (100, 'ITALIA', 100), (203, 'FRANCIA', 203), (216, 'GERMANIA', 216), (219, 'REGNO UNITO', 219) on conflict do nothing;
insert into ad4_province values (1, 'TORINO'), (15, 'MILANO'), (58, 'ROMA'), (63, 'NAPOLI') on conflict do nothing;
insert into ad4_comuni values
  (1272, 272, 'TORINO', 1, 100, null), (1156, 156, 'IVREA', 1, 100, null), (15146, 146, 'MILANO', 15, 100, null),
  (15133, 133, 'MONZA', 15, 100, '2009-06-12'), (58091, 91, 'ROMA', 58, 100, null), (58047, 47, 'FIUMICINO', 58, 100, null),
  (63049, 49, 'NAPOLI', 63, 100, null), (203000, 0, 'FRANCIA', null, 203, null), (216000, 0, 'GERMANIA', null, 216, null),
  (219000, 0, 'REGNO UNITO', null, 219, null) on conflict do nothing;
insert into tipi_soggetto values ('F', 'PERSONA FISICA', null, 'PF', 0, 'AS4', current_date), ('G', 'PERSONA GIURIDICA', null, 'PG', 0, 'AS4', current_date) on conflict do nothing;
insert into tipi_recapito values (1, 'RESIDENZA', 'SI', 1, 0, 'AS4', current_date), (2, 'DOMICILIO', 'SI', 2, 0, 'AS4', current_date) on conflict do nothing;
insert into tipi_contatto values (1, 'TELEFONO', 'NO', 1, null, 0, 'AS4', current_date), (2, 'FAX', 'NO', 2, 'FAX', 0, 'AS4', current_date),
  (3, 'MAIL', 'NO', 3, 'MAIL', 0, 'AS4', current_date) on conflict do nothing;
select setval('as4_sq', greatest(1000, (select last_value from as4_sq)));

create or replace function as4_raise(p_numero integer, p_codice text, p_messaggio text) returns void language plpgsql as $$
begin
  raise exception 'ORA-%: [%] %', p_numero, p_codice, p_messaggio;
end $$;

-- Tipi soggetto, recapito, contatto
create schema if not exists as4_tipi_soggetto_tpk;
create or replace function as4_tipi_soggetto_tpk.ins(p_tipo_soggetto text, p_descrizione text, p_flag_trg text, p_version numeric,
  p_utente_aggiornamento text, p_data_aggiornamento timestamp, p_categoria_tipo_soggetto text) returns void language plpgsql as $$
begin
  if p_tipo_soggetto is null or p_descrizione is null then perform as4_raise(20001, 'A40001', 'Tipo soggetto e descrizione sono obbligatori'); end if;
  if exists (select 1 from tipi_soggetto where tipo_soggetto = p_tipo_soggetto) then perform as4_raise(20002, 'A40002', 'Tipo soggetto gia'' presente'); end if;
  insert into tipi_soggetto values (p_tipo_soggetto, p_descrizione, p_flag_trg, p_categoria_tipo_soggetto, coalesce(p_version, 0),
    p_utente_aggiornamento, p_data_aggiornamento);
end $$;
create or replace function as4_tipi_soggetto_tpk.upd(p_check_old integer, p_new_tipo_soggetto text, p_old_tipo_soggetto text,
  p_new_descrizione text, p_old_descrizione text, p_new_flag_trg text, p_old_flag_trg text, p_new_version numeric,
  p_old_version numeric, p_new_utente_aggiornamento text, p_old_utente_aggiornamento text, p_new_data_aggiornamento timestamp,
  p_old_data_aggiornamento timestamp, p_new_categoria text, p_old_categoria text) returns void language plpgsql as $$
begin
  update tipi_soggetto set tipo_soggetto = p_new_tipo_soggetto, descrizione = p_new_descrizione, flag_trg = p_new_flag_trg,
         categoria_tipo_soggetto = p_new_categoria, version = coalesce(version, 0) + 1,
         utente_aggiornamento = p_new_utente_aggiornamento, data_aggiornamento = p_new_data_aggiornamento
   where tipo_soggetto = p_old_tipo_soggetto
     and (p_check_old = 0 or (descrizione is not distinct from p_old_descrizione and version is not distinct from p_old_version));
  if not found then perform as4_raise(20003, 'A40003', 'Tipo soggetto non trovato o modificato da un altro utente'); end if;
end $$;
create or replace function as4_tipi_soggetto_tpk.del(p_check_old integer, p_tipo_soggetto text, p_descrizione text, p_flag_trg text,
  p_version numeric, p_utente_aggiornamento text, p_data_aggiornamento timestamp, p_categoria text) returns void language plpgsql as $$
begin
  if exists (select 1 from anagrafici where tipo_soggetto = p_tipo_soggetto) then perform as4_raise(20004, 'A40004', 'Tipo soggetto in uso'); end if;
  delete from tipi_soggetto where tipo_soggetto = p_tipo_soggetto;
end $$;

create schema if not exists as4_tipi_recapito_tpk;
create or replace function as4_tipi_recapito_tpk.ins(p_id_tipo_recapito numeric, p_descrizione text, p_unico text, p_importanza numeric,
  p_version numeric, p_utente_aggiornamento text, p_data_aggiornamento timestamp) returns numeric language plpgsql as $$
declare v_id bigint := coalesce(p_id_tipo_recapito, nextval('as4_sq'));
begin
  if p_descrizione is null then perform as4_raise(20001, 'A40001', 'La descrizione e'' obbligatoria'); end if;
  if exists (select 1 from tipi_recapito where descrizione = upper(p_descrizione)) then perform as4_raise(20002, 'A40002', 'Tipo recapito gia'' presente'); end if;
  insert into tipi_recapito values (v_id, upper(p_descrizione), coalesce(p_unico, 'NO'), p_importanza, coalesce(p_version, 0),
    p_utente_aggiornamento, p_data_aggiornamento);
  return v_id;
end $$;
create or replace function as4_tipi_recapito_tpk.upd(p_check_old integer, p_new_id_tipo_recapito numeric, p_old_id_tipo_recapito numeric,
  p_new_descrizione text, p_old_descrizione text, p_new_unico text, p_old_unico text, p_new_importanza numeric, p_old_importanza numeric,
  p_new_version numeric, p_old_version numeric, p_new_utente_aggiornamento text, p_old_utente_aggiornamento text,
  p_new_data_aggiornamento timestamp, p_old_data_aggiornamento timestamp) returns void language plpgsql as $$
begin
  if p_new_descrizione is null then perform as4_raise(20001, 'A40001', 'La descrizione e'' obbligatoria'); end if;
  update tipi_recapito set id_tipo_recapito = p_new_id_tipo_recapito, descrizione = p_new_descrizione, unico = p_new_unico,
         importanza = p_new_importanza, version = coalesce(version, 0) + 1, utente_aggiornamento = p_new_utente_aggiornamento,
         data_aggiornamento = p_new_data_aggiornamento
   where id_tipo_recapito = p_old_id_tipo_recapito
     and (p_check_old = 0 or (descrizione is not distinct from p_old_descrizione and version is not distinct from p_old_version));
  if not found then perform as4_raise(20003, 'A40003', 'Tipo recapito non trovato o modificato da un altro utente'); end if;
end $$;
create or replace function as4_tipi_recapito_tpk.del(p_check_old integer, p_id_tipo_recapito numeric, p_descrizione text, p_unico text,
  p_importanza numeric, p_version numeric, p_utente_aggiornamento text, p_data_aggiornamento timestamp) returns void language plpgsql as $$
begin
  if exists (select 1 from recapiti where id_tipo_recapito = p_id_tipo_recapito) then perform as4_raise(20004, 'A40004', 'Tipo recapito in uso'); end if;
  delete from tipi_recapito where id_tipo_recapito = p_id_tipo_recapito;
end $$;

create schema if not exists as4_tipi_contatto_tpk;
create or replace function as4_tipi_contatto_tpk.ins(p_id_tipo_contatto numeric, p_descrizione text, p_unico text, p_importanza numeric,
  p_tipo_spedizione text, p_version numeric, p_utente_aggiornamento text, p_data_aggiornamento timestamp) returns numeric language plpgsql as $$
declare v_id bigint := coalesce(p_id_tipo_contatto, nextval('as4_sq'));
begin
  if p_descrizione is null then perform as4_raise(20001, 'A40001', 'La descrizione e'' obbligatoria'); end if;
  if exists (select 1 from tipi_contatto where descrizione = upper(p_descrizione)) then perform as4_raise(20002, 'A40002', 'Tipo contatto gia'' presente'); end if;
  insert into tipi_contatto values (v_id, upper(p_descrizione), coalesce(p_unico, 'NO'), p_importanza, p_tipo_spedizione,
    coalesce(p_version, 0), p_utente_aggiornamento, p_data_aggiornamento);
  return v_id;
end $$;
create or replace function as4_tipi_contatto_tpk.upd(p_check_old integer, p_new_id_tipo_contatto numeric, p_old_id_tipo_contatto numeric,
  p_new_descrizione text, p_old_descrizione text, p_new_unico text, p_old_unico text, p_new_importanza numeric, p_old_importanza numeric,
  p_new_tipo_spedizione text, p_old_tipo_spedizione text, p_new_version numeric, p_old_version numeric,
  p_new_utente_aggiornamento text, p_old_utente_aggiornamento text, p_new_data_aggiornamento timestamp,
  p_old_data_aggiornamento timestamp) returns void language plpgsql as $$
begin
  if p_new_descrizione is null then perform as4_raise(20001, 'A40001', 'La descrizione e'' obbligatoria'); end if;
  update tipi_contatto set id_tipo_contatto = p_new_id_tipo_contatto, descrizione = p_new_descrizione, unico = p_new_unico,
         importanza = p_new_importanza, tipo_spedizione = p_new_tipo_spedizione, version = coalesce(version, 0) + 1,
         utente_aggiornamento = p_new_utente_aggiornamento, data_aggiornamento = p_new_data_aggiornamento
   where id_tipo_contatto = p_old_id_tipo_contatto
     and (p_check_old = 0 or (descrizione is not distinct from p_old_descrizione and version is not distinct from p_old_version));
  if not found then perform as4_raise(20003, 'A40003', 'Tipo contatto non trovato o modificato da un altro utente'); end if;
end $$;
create or replace function as4_tipi_contatto_tpk.del(p_check_old integer, p_id_tipo_contatto numeric, p_descrizione text, p_unico text,
  p_importanza numeric, p_tipo_spedizione text, p_version numeric, p_utente_aggiornamento text, p_data_aggiornamento timestamp)
  returns void language plpgsql as $$
begin
  if exists (select 1 from contatti where id_tipo_contatto = p_id_tipo_contatto) then perform as4_raise(20004, 'A40004', 'Tipo contatto in uso'); end if;
  delete from tipi_contatto where id_tipo_contatto = p_id_tipo_contatto;
end $$;

-- Anagrafici
create schema if not exists as4_anagrafici_pkg;
create or replace function as4_anagrafici_pkg.ins(p_id_anagrafica numeric, p_ni numeric, p_dal timestamp, p_al timestamp,
  p_cognome text, p_nome text, p_sesso text, p_data_nas timestamp, p_provincia_nas numeric, p_comune_nas numeric, p_luogo_nas text,
  p_codice_fiscale text, p_codice_fiscale_estero text, p_partita_iva text, p_cittadinanza text, p_gruppo_ling text,
  p_competenza text, p_competenza_esclusiva text, p_tipo_soggetto text, p_stato_cee text, p_partita_iva_cee text,
  p_fine_validita timestamp, p_stato_soggetto text, p_denominazione text, p_note text, p_version numeric, p_utente text,
  p_data_agg timestamp, p_batch numeric) returns numeric language plpgsql as $$
declare v_id bigint := coalesce(p_id_anagrafica, nextval('as4_sq'));
begin
  if p_cognome is null then perform as4_raise(20001, 'A40010', 'Il cognome e'' obbligatorio'); end if;
  if p_codice_fiscale is not null and exists (select 1 from anagrafici where codice_fiscale = p_codice_fiscale
       and ni is distinct from p_ni and coalesce(al, current_date) >= current_date) then
    perform as4_raise(20002, 'A40011', 'Codice fiscale gia'' presente in anagrafe');
  end if;
  insert into anagrafici values (v_id, coalesce(p_ni, nextval('as4_sq')), coalesce(p_dal, current_date), p_al, p_cognome, p_nome,
    p_sesso, p_data_nas, p_provincia_nas, p_comune_nas, p_luogo_nas, p_codice_fiscale, p_codice_fiscale_estero, p_partita_iva,
    p_cittadinanza, p_gruppo_ling, p_competenza, p_competenza_esclusiva, p_tipo_soggetto, p_stato_cee, p_partita_iva_cee,
    p_fine_validita, coalesce(p_stato_soggetto, 'U'), p_denominazione, p_note, coalesce(p_version, 0), p_utente,
    coalesce(p_data_agg, localtimestamp));
  return v_id;
end $$;

-- Modifiable when the record is not exclusive to another competenza, or for an administrator.
create or replace function as4_anagrafici_pkg.is_modificabile_ok(p_id_oggetto numeric, p_oggetto text, p_competenza text,
  p_competenza_esclusiva text, p_competenza_old text, p_competenza_esclusiva_old text, p_utente text, p_modulo text,
  p_istanza text, p_ruolo_accesso text) returns numeric language sql as $$
  select case when p_ruolo_accesso = 'AMM' or coalesce(p_competenza_esclusiva_old, 'N') <> 'E'
               or p_competenza_old is null or p_competenza_old = p_competenza then 1 else 0 end::numeric
$$;
-- Insertable for a role other than consultation, under an existing parent subject.
create or replace function as4_anagrafici_pkg.is_inseribile_ok(p_utente text, p_oggetto text, p_id_oggetto_padre numeric,
  p_competenza text, p_competenza_esclusiva text, p_modulo text, p_istanza text, p_ruolo_accesso text) returns numeric language sql as $$
  select case when p_ruolo_accesso = 'CONS' then 0
              when upper(p_oggetto) in ('RECAPITI', 'CONTATTI') and not exists (select 1 from anagrafici where id_anagrafica = p_id_oggetto_padre) then 0
              else 1 end::numeric
$$;
-- The columns of the table that the user may change, separated by '#', or '' for none.
create or replace function as4_anagrafici_pkg.get_is_modificabile(p_tabella text, p_competenza text, p_competenza_esclusiva text,
  p_competenza_old text, p_competenza_esclusiva_old text, p_utente_agg text, p_ruolo_accesso text, p_id_record numeric)
  returns text language sql as $$
  select case when as4_anagrafici_pkg.is_modificabile_ok(p_id_record, p_tabella, p_competenza, p_competenza_esclusiva,
                     p_competenza_old, p_competenza_esclusiva_old, p_utente_agg, null, null, p_ruolo_accesso) = 1
              then (select string_agg(upper(column_name), '#' order by ordinal_position) from information_schema.columns
                     where table_schema = 'public' and table_name = lower(p_tabella)) else '' end
$$;
create or replace function as4_anagrafici_pkg.estrai_storico(p_ni numeric) returns text language sql as $$
  select xmlelement(name "ROWSET", xmlagg(xmlelement(name "ROW", xmlforest(a.id_anagrafica as "ID_ANAGRAFICA", a.ni as "NI",
           a.dal as "DAL", a.al as "AL", a.cognome as "COGNOME", a.nome as "NOME", a.codice_fiscale as "CODICE_FISCALE",
           a.utente as "UTENTE", a.data_agg as "DATA_AGG")) order by a.dal))::text
    from anagrafici a where a.ni = p_ni
$$;

create schema if not exists as4_anagrafici_tpk;
create or replace function as4_anagrafici_tpk.upd(p_check_old integer,
  p_new_id_anagrafica numeric, p_old_id_anagrafica numeric, p_new_ni numeric, p_old_ni numeric, p_new_dal timestamp, p_old_dal timestamp,
  p_new_al timestamp, p_old_al timestamp, p_new_cognome text, p_old_cognome text, p_new_nome text, p_old_nome text,
  p_new_sesso text, p_old_sesso text, p_new_data_nas timestamp, p_old_data_nas timestamp, p_new_provincia_nas numeric,
  p_old_provincia_nas numeric, p_new_comune_nas numeric, p_old_comune_nas numeric, p_new_luogo_nas text, p_old_luogo_nas text,
  p_new_codice_fiscale text, p_old_codice_fiscale text, p_new_codice_fiscale_estero text, p_old_codice_fiscale_estero text,
  p_new_partita_iva text, p_old_partita_iva text, p_new_cittadinanza text, p_old_cittadinanza text, p_new_gruppo_ling text,
  p_old_gruppo_ling text, p_new_competenza text, p_old_competenza text, p_new_competenza_esclusiva text,
  p_old_competenza_esclusiva text, p_new_tipo_soggetto text, p_old_tipo_soggetto text, p_new_stato_cee text, p_old_stato_cee text,
  p_new_partita_iva_cee text, p_old_partita_iva_cee text, p_new_fine_validita timestamp, p_old_fine_validita timestamp,
  p_new_stato_soggetto text, p_old_stato_soggetto text, p_new_denominazione text, p_old_denominazione text, p_new_note text,
  p_old_note text, p_new_version numeric, p_old_version numeric, p_new_utente text, p_old_utente text, p_new_data_agg timestamp,
  p_old_data_agg timestamp) returns void language plpgsql as $$
begin
  if p_new_cognome is null then perform as4_raise(20001, 'A40010', 'Il cognome e'' obbligatorio'); end if;
  update anagrafici set ni = p_new_ni, dal = p_new_dal, al = p_new_al, cognome = p_new_cognome, nome = p_new_nome,
         sesso = p_new_sesso, data_nas = p_new_data_nas, provincia_nas = p_new_provincia_nas, comune_nas = p_new_comune_nas,
         luogo_nas = p_new_luogo_nas, codice_fiscale = p_new_codice_fiscale, codice_fiscale_estero = p_new_codice_fiscale_estero,
         partita_iva = p_new_partita_iva, cittadinanza = p_new_cittadinanza, gruppo_ling = p_new_gruppo_ling,
         competenza = p_new_competenza, competenza_esclusiva = p_new_competenza_esclusiva, tipo_soggetto = p_new_tipo_soggetto,
         stato_cee = p_new_stato_cee, partita_iva_cee = p_new_partita_iva_cee, fine_validita = p_new_fine_validita,
         stato_soggetto = p_new_stato_soggetto, denominazione = p_new_denominazione, note = p_new_note,
         version = coalesce(version, 0) + 1, utente = p_new_utente, data_agg = coalesce(p_new_data_agg, localtimestamp)
   where id_anagrafica = p_old_id_anagrafica and (p_check_old = 0 or version is not distinct from p_old_version);
  if not found then perform as4_raise(20003, 'A40003', 'Soggetto non trovato o modificato da un altro utente'); end if;
end $$;
-- On each write, the denominazione of a person (any categoria but PG) is its cognome and nome, as the view reads it.
create or replace function as4_anagrafici_denominazione() returns trigger language plpgsql as $$
begin
  if (select categoria_tipo_soggetto from tipi_soggetto where tipo_soggetto = new.tipo_soggetto) is distinct from 'PG' then
    new.denominazione := trim(new.cognome || ' ' || coalesce(new.nome, ''));
  end if;
  return new;
end $$;
create or replace trigger anagrafici_denominazione before insert or update on anagrafici
  for each row execute function as4_anagrafici_denominazione();

-- Recapiti
create schema if not exists as4_recapiti_tpk;
create or replace function as4_recapiti_tpk.ins(p_id_recapito numeric, p_ni numeric, p_dal timestamp, p_al timestamp,
  p_descrizione text, p_id_tipo_recapito numeric, p_indirizzo text, p_provincia numeric, p_comune numeric, p_cap text,
  p_presso text, p_importanza numeric, p_competenza text, p_competenza_esclusiva text, p_version numeric,
  p_utente_aggiornamento text, p_data_aggiornamento timestamp) returns numeric language plpgsql as $$
declare v_id bigint := coalesce(p_id_recapito, nextval('as4_sq'));
begin
  if p_ni is null or p_id_tipo_recapito is null then perform as4_raise(20001, 'A40020', 'Soggetto e tipo recapito sono obbligatori'); end if;
  if (select unico from tipi_recapito where id_tipo_recapito = p_id_tipo_recapito) = 'SI' and exists (select 1 from recapiti
       where ni = p_ni and id_tipo_recapito = p_id_tipo_recapito and coalesce(al, date '4000-12-31') >= coalesce(p_dal, current_date)) then
    perform as4_raise(20002, 'A40021', 'Esiste gia'' un recapito di questo tipo nel periodo');
  end if;
  insert into recapiti values (v_id, p_ni, coalesce(p_dal, current_date), p_al, p_descrizione, p_id_tipo_recapito, p_indirizzo,
    p_provincia, p_comune, p_cap, p_presso, p_importanza, p_competenza, p_competenza_esclusiva, coalesce(p_version, 0),
    p_utente_aggiornamento, coalesce(p_data_aggiornamento, localtimestamp));
  return v_id;
end $$;
create or replace function as4_recapiti_tpk.upd(p_check_old integer, p_new_id_recapito numeric, p_old_id_recapito numeric,
  p_new_ni numeric, p_old_ni numeric, p_new_dal timestamp, p_old_dal timestamp, p_new_al timestamp, p_old_al timestamp,
  p_new_descrizione text, p_old_descrizione text, p_new_id_tipo_recapito numeric, p_old_id_tipo_recapito numeric,
  p_new_indirizzo text, p_old_indirizzo text, p_new_provincia numeric, p_old_provincia numeric, p_new_comune numeric,
  p_old_comune numeric, p_new_cap text, p_old_cap text, p_new_presso text, p_old_presso text, p_new_importanza numeric,
  p_old_importanza numeric, p_new_competenza text, p_old_competenza text, p_new_competenza_esclusiva text,
  p_old_competenza_esclusiva text, p_new_version numeric, p_old_version numeric, p_new_utente_aggiornamento text,
  p_old_utente_aggiornamento text, p_new_data_aggiornamento timestamp, p_old_data_aggiornamento timestamp)
  returns void language plpgsql as $$
begin
  update recapiti set ni = p_new_ni, dal = p_new_dal, al = p_new_al, descrizione = p_new_descrizione,
         id_tipo_recapito = p_new_id_tipo_recapito, indirizzo = p_new_indirizzo, provincia = p_new_provincia, comune = p_new_comune,
         cap = p_new_cap, presso = p_new_presso, importanza = p_new_importanza, competenza = p_new_competenza,
         competenza_esclusiva = p_new_competenza_esclusiva, version = coalesce(version, 0) + 1,
         utente_aggiornamento = p_new_utente_aggiornamento, data_aggiornamento = p_new_data_aggiornamento
   where id_recapito = p_old_id_recapito and (p_check_old = 0 or version is not distinct from p_old_version);
  if not found then perform as4_raise(20003, 'A40003', 'Recapito non trovato o modificato da un altro utente'); end if;
end $$;
create schema if not exists recapiti_tpk;
create or replace function recapiti_tpk.del(p_check_old integer, p_id_recapito numeric, p_ni numeric, p_dal timestamp, p_al timestamp,
  p_descrizione text, p_id_tipo_recapito numeric, p_indirizzo text, p_provincia numeric, p_comune numeric, p_cap text,
  p_presso text, p_importanza numeric, p_competenza text, p_competenza_esclusiva text, p_version numeric,
  p_utente_aggiornamento text, p_data_aggiornamento timestamp) returns void language plpgsql as $$
begin
  if exists (select 1 from contatti where id_recapito = p_id_recapito) then perform as4_raise(20004, 'A40022', 'Il recapito ha dei contatti'); end if;
  delete from recapiti where id_recapito = p_id_recapito;
end $$;
create schema if not exists as4_recapiti_pkg;
create or replace function as4_recapiti_pkg.estrai_storico(p_ni numeric) returns text language sql as $$
  select xmlelement(name "ROWSET", xmlagg(xmlelement(name "ROW", xmlforest(r.id_recapito as "ID_RECAPITO", t.descrizione as "TIPO_RECAPITO",
           r.dal as "DAL", r.al as "AL", r.indirizzo as "INDIRIZZO", r.cap as "CAP", r.utente_aggiornamento as "UTENTE_AGGIORNAMENTO"),
           (select xmlelement(name "ROWSET", xmlagg(xmlelement(name "ROW", xmlforest(c.id_contatto as "ID_CONTATTO", c.valore as "VALORE",
                   c.dal as "DAL", c.al as "AL")) order by c.dal)) from contatti c where c.id_recapito = r.id_recapito having count(*) > 0))
         order by r.dal))::text
    from recapiti r join tipi_recapito t using (id_tipo_recapito) where r.ni = p_ni
$$;

-- Contatti
create schema if not exists as4_contatti_tpk;
create or replace function as4_contatti_tpk.ins(p_id_contatto numeric, p_id_recapito numeric, p_dal timestamp, p_al timestamp,
  p_valore text, p_id_tipo_contatto numeric, p_note text, p_importanza numeric, p_competenza text, p_competenza_esclusiva text,
  p_version numeric, p_utente_aggiornamento text, p_data_aggiornamento timestamp) returns numeric language plpgsql as $$
declare v_id bigint := coalesce(p_id_contatto, nextval('as4_sq'));
begin
  if p_id_recapito is null or p_valore is null or p_id_tipo_contatto is null then
    perform as4_raise(20001, 'A40030', 'Recapito, tipo contatto e valore sono obbligatori');
  end if;
  insert into contatti values (v_id, p_id_recapito, coalesce(p_dal, current_date), p_al, p_valore, p_id_tipo_contatto, p_note,
    p_importanza, p_competenza, p_competenza_esclusiva, coalesce(p_version, 0), p_utente_aggiornamento,
    coalesce(p_data_aggiornamento, localtimestamp));
  return v_id;
end $$;
create or replace function as4_contatti_tpk.upd(p_check_old integer, p_new_id_contatto numeric, p_old_id_contatto numeric,
  p_new_id_recapito numeric, p_old_id_recapito numeric, p_new_dal timestamp, p_old_dal timestamp, p_new_al timestamp,
  p_old_al timestamp, p_new_valore text, p_old_valore text, p_new_id_tipo_contatto numeric, p_old_id_tipo_contatto numeric,
  p_new_note text, p_old_note text, p_new_importanza numeric, p_old_importanza numeric, p_new_competenza text,
  p_old_competenza text, p_new_competenza_esclusiva text, p_old_competenza_esclusiva text, p_new_version numeric,
  p_old_version numeric, p_new_utente_aggiornamento text, p_old_utente_aggiornamento text, p_new_data_aggiornamento timestamp,
  p_old_data_aggiornamento timestamp) returns void language plpgsql as $$
begin
  if p_new_valore is null then perform as4_raise(20001, 'A40030', 'Il valore del contatto e'' obbligatorio'); end if;
  update contatti set id_recapito = p_new_id_recapito, dal = p_new_dal, al = p_new_al, valore = p_new_valore,
         id_tipo_contatto = p_new_id_tipo_contatto, note = p_new_note, importanza = p_new_importanza, competenza = p_new_competenza,
         competenza_esclusiva = p_new_competenza_esclusiva, version = coalesce(version, 0) + 1,
         utente_aggiornamento = p_new_utente_aggiornamento, data_aggiornamento = p_new_data_aggiornamento
   where id_contatto = p_old_id_contatto and (p_check_old = 0 or version is not distinct from p_old_version);
  if not found then perform as4_raise(20003, 'A40003', 'Contatto non trovato o modificato da un altro utente'); end if;
end $$;
create schema if not exists contatti_tpk;
create or replace function contatti_tpk.del(p_check_old integer, p_id_contatto numeric, p_id_recapito numeric, p_dal timestamp,
  p_al timestamp, p_valore text, p_id_tipo_contatto numeric, p_note text, p_importanza numeric, p_competenza text,
  p_competenza_esclusiva text, p_version numeric, p_utente_aggiornamento text, p_data_aggiornamento timestamp)
  returns void language plpgsql as $$
begin
  delete from contatti where id_contatto = p_id_contatto;
end $$;
create schema if not exists as4_contatti_pkg;
create or replace function as4_contatti_pkg.estrai_storico(p_ni numeric) returns text language sql as $$
  select xmlelement(name "ROWSET", xmlagg(xmlelement(name "ROW", xmlforest(c.id_contatto as "ID_CONTATTO", t.descrizione as "TIPO_CONTATTO",
           c.valore as "VALORE", c.dal as "DAL", c.al as "AL", c.utente_aggiornamento as "UTENTE_AGGIORNAMENTO")) order by c.dal))::text
    from contatti c join recapiti r using (id_recapito) join tipi_contatto t using (id_tipo_contatto) where r.ni = p_ni
$$;

-- Web-service routines: a recapito is found by its address, a type by its id or its description.
create schema if not exists anagrafe_soggetti_ws_pkg;
create or replace function anagrafe_soggetti_ws_pkg.recapito(p_ni numeric, p_indirizzo text, p_provincia numeric, p_comune numeric)
  returns bigint language sql as $$
  select id_recapito from recapiti where ni = p_ni and upper(indirizzo) is not distinct from upper(p_indirizzo)
     and provincia is not distinct from p_provincia and comune is not distinct from p_comune
     and coalesce(al, current_date) >= current_date order by dal desc limit 1
$$;
create or replace function anagrafe_soggetti_ws_pkg.tipo_contatto(p_tipo text) returns bigint language sql as $$
  select id_tipo_contatto from tipi_contatto where id_tipo_contatto::text = p_tipo or descrizione = upper(p_tipo) limit 1
$$;
create or replace function anagrafe_soggetti_ws_pkg.tipo_recapito(p_tipo text) returns bigint language sql as $$
  select id_tipo_recapito from tipi_recapito where id_tipo_recapito::text = p_tipo or descrizione = upper(p_tipo) limit 1
$$;
create or replace function anagrafe_soggetti_ws_pkg.check_recapito_contatto(p_ni numeric, p_indirizzo text, p_provincia numeric,
  p_comune numeric, p_contatto text, inout p_codice integer, inout p_id_recapito integer, inout p_id_contatto integer)
  language plpgsql as $$
begin
  p_id_recapito := anagrafe_soggetti_ws_pkg.recapito(p_ni, p_indirizzo, p_provincia, p_comune);
  p_id_contatto := (select id_contatto from contatti where id_recapito = p_id_recapito and valore = p_contatto
                       and coalesce(al, current_date) >= current_date limit 1);
  p_codice := case when p_id_contatto is not null then 2 when p_id_recapito is not null then 1 else 0 end;
end $$;
create or replace function anagrafe_soggetti_ws_pkg.ins_recapito_contatto(p_ni numeric, p_indirizzo text, p_provincia numeric,
  p_comune numeric, p_tipo_contatto text, p_contatto text, inout p_codice integer, inout p_id_recapito integer,
  inout p_id_contatto integer, p_utente text, p_competenza text, p_competenza_esclusiva text) language plpgsql as $$
declare v_codice integer;
begin
  select c.p_codice, c.p_id_recapito, c.p_id_contatto into v_codice, p_id_recapito, p_id_contatto
    from anagrafe_soggetti_ws_pkg.check_recapito_contatto(p_ni, p_indirizzo, p_provincia, p_comune, p_contatto, null, null, null) c;
  if p_id_recapito is null then
    p_id_recapito := as4_recapiti_tpk.ins(null, p_ni, null, null, null, 1, upper(p_indirizzo), p_provincia, p_comune, null, null,
      null, p_competenza, p_competenza_esclusiva, 0, p_utente, null);
  end if;
  if p_id_contatto is null then
    p_id_contatto := as4_contatti_tpk.ins(null, p_id_recapito, null, null, p_contatto, anagrafe_soggetti_ws_pkg.tipo_contatto(p_tipo_contatto),
      null, null, p_competenza, p_competenza_esclusiva, 0, p_utente, null);
  end if;
  p_codice := case when v_codice = 2 then 1 else 0 end;
end $$;
create or replace function anagrafe_soggetti_ws_pkg.check_recapito(p_ni numeric, p_tipo_recapito text, p_indirizzo text,
  p_provincia numeric, p_comune numeric) returns numeric language sql as $$
  select case when not exists (select 1 from recapiti where ni = p_ni and id_tipo_recapito = anagrafe_soggetti_ws_pkg.tipo_recapito(p_tipo_recapito)
                                  and coalesce(al, current_date) >= current_date) then 0
              when exists (select 1 from recapiti where id_recapito = anagrafe_soggetti_ws_pkg.recapito(p_ni, p_indirizzo, p_provincia, p_comune)
                                  and id_tipo_recapito = anagrafe_soggetti_ws_pkg.tipo_recapito(p_tipo_recapito)) then 1
              else 2 end::numeric
$$;
create or replace function anagrafe_soggetti_ws_pkg.upd_recapito(p_id_recapito numeric, p_ni numeric, p_tipo_recapito numeric,
  p_dal timestamp, p_al timestamp, p_descrizione text, p_indirizzo text, p_provincia numeric, p_comune numeric, p_cap text,
  p_presso text, p_importanza numeric, p_utente_aggiornamento text, p_competenza text, p_competenza_esclusiva text)
  returns numeric language plpgsql as $$
begin
  if p_id_recapito is null then
    return as4_recapiti_tpk.ins(null, p_ni, p_dal, p_al, upper(p_descrizione), anagrafe_soggetti_ws_pkg.tipo_recapito(p_tipo_recapito::text),
      upper(p_indirizzo), p_provincia, p_comune, p_cap, upper(p_presso), p_importanza, p_competenza, p_competenza_esclusiva, 0,
      p_utente_aggiornamento, null);
  end if;
  update recapiti set ni = p_ni, id_tipo_recapito = anagrafe_soggetti_ws_pkg.tipo_recapito(p_tipo_recapito::text), dal = coalesce(p_dal, dal),
         al = p_al, descrizione = upper(p_descrizione), indirizzo = upper(p_indirizzo), provincia = p_provincia, comune = p_comune,
         cap = p_cap, presso = upper(p_presso), importanza = p_importanza, competenza = p_competenza,
         competenza_esclusiva = p_competenza_esclusiva, version = coalesce(version, 0) + 1,
         utente_aggiornamento = p_utente_aggiornamento, data_aggiornamento = localtimestamp
   where id_recapito = p_id_recapito;
  if not found then perform as4_raise(20003, 'A40003', 'Recapito non trovato'); end if;
  return p_id_recapito;
end $$;
create or replace function anagrafe_soggetti_ws_pkg.upd_contatto(p_id_contatto numeric, p_ni numeric, p_tipo_recapito numeric,
  p_tipo_contatto numeric, p_dal timestamp, p_al timestamp, p_valore text, p_note text, p_utente_aggiornamento text,
  p_competenza text, p_competenza_esclusiva text) returns numeric language plpgsql as $$
declare v_recapito bigint := (select id_recapito from recapiti where ni = p_ni
            and id_tipo_recapito = anagrafe_soggetti_ws_pkg.tipo_recapito(p_tipo_recapito::text)
            and coalesce(al, current_date) >= current_date order by dal desc limit 1);
begin
  if v_recapito is null then perform as4_raise(20005, 'A40031', 'Il soggetto non ha un recapito di questo tipo'); end if;
  if p_id_contatto is null then
    return as4_contatti_tpk.ins(null, v_recapito, p_dal, p_al, p_valore, anagrafe_soggetti_ws_pkg.tipo_contatto(p_tipo_contatto::text),
      p_note, null, p_competenza, p_competenza_esclusiva, 0, p_utente_aggiornamento, null);
  end if;
  update contatti set id_recapito = v_recapito, id_tipo_contatto = anagrafe_soggetti_ws_pkg.tipo_contatto(p_tipo_contatto::text),
         dal = coalesce(p_dal, dal), al = p_al, valore = p_valore, note = p_note, competenza = p_competenza,
         competenza_esclusiva = p_competenza_esclusiva, version = coalesce(version, 0) + 1,
         utente_aggiornamento = p_utente_aggiornamento, data_aggiornamento = localtimestamp
   where id_contatto = p_id_contatto;
  if not found then perform as4_raise(20003, 'A40003', 'Contatto non trovato'); end if;
  return p_id_contatto;
end $$;

-- Quick search by name
create schema if not exists anagrafici_pkg;
create or replace function anagrafici_pkg.get_soggetti_per_denominazione(p_filtro text, p_offset numeric, p_limits numeric)
  returns refcursor language plpgsql as $$
declare v_cursore refcursor;
begin
  open v_cursore for select ni, dal, cognome, nome, denominazione, codice_fiscale, partita_iva from as4_v_soggetti_correnti
   where nominativo_ricerca like p_filtro || '%' order by nominativo_ricerca, ni offset p_offset limit p_limits;
  return v_cursore;
end $$;
create or replace function anagrafici_pkg.get_soggetti_denominazione_cr(p_filtro text) returns numeric language sql as $$
  select count(*)::numeric from as4_v_soggetti_correnti where nominativo_ricerca like p_filtro || '%'
$$;

-- ad4
create schema if not exists ad4_soggetto;
create or replace function ad4_soggetto.get_denominazione(p_ni numeric) returns text language sql as $$
  select denominazione from as4_v_anagrafici where ni = p_ni order by dal desc limit 1
$$;
create schema if not exists ad4_utente;
create or replace function ad4_utente.get_soggetto(p_utente text, p_controllo text, p_modo numeric) returns numeric language sql as $$
  select soggetto::numeric from ad4_utenti where utente = p_utente
$$;
