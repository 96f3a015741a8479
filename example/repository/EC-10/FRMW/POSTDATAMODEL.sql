-- EC-10: framework data after the data model changes.
DELETE FROM T_TEMPTEXT WHERE ID = 'GENCODEERROR';
